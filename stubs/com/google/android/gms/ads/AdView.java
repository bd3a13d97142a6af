// Stand-in for the Google Mobile Ads SDK's banner view, which no registry here serves: no network, no
// real ads. It inflates from a layout and loadAd shows a plain placeholder word where the banner goes.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
