/*
 * Drives the vapelyfe activity the way a user would and checks the puff text, the vape drawable,
 * the values stored in the "vapelyfe" preferences and the toasts. Each test starts from the launch
 * in setUp. It then sends touches to the vape view or clicks the color button, and reads the
 * result back through small helpers that always look up views on the current activity field. Puff
 * timing uses real sleeps followed by idling the main looper, so test duration depends on
 * wall-clock time. Preferences outlive a relaunch, which lets the last test check what a new
 * activity reads back.
 */
package net.brarovo.vapelyfe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VapelyfeTest {

    /**
     * Reassigned by the relaunch test, so every helper reads whichever activity was launched most
     * recently.
     */
    private vapelyfe activity;

    @Before
    public void setUp() {
        // The host's media player knows no media until told: each clip lasts 10 s and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        activity = launch();
    }

    // Starts the manifest's launcher activity, as the launcher does.
    private vapelyfe launch() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.brarovo.vapelyfe");
        // Fails early if the manifest's launcher entry names a different activity, before anything
        // is built.
        assertEquals(vapelyfe.class.getName(), start.getComponent().getClassName());
        // setup() runs the activity through create, start and resume and makes it visible, so
        // views exist and the banner has loaded.
        return Robolectric.buildActivity(vapelyfe.class, start).setup().get();
    }

    private String puffs() {
        return ((TextView) activity.findViewById(R.id.puffs_view)).getText().toString();
    }

    private int vapeImage() {
        ImageView vape = activity.findViewById(R.id.vape_view);
        // Compares the resource id the drawable was created from rather than pixels, so assertions
        // name R.drawable values.
        return shadowOf(vape.getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("vapelyfe", vapelyfe.MODE_PRIVATE);
    }

    private void touch(int action) {
        // Position and time are all zero; only the action distinguishes a press from a release.
        activity.findViewById(R.id.vape_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    // A puff is posted after 400 ms of real time.
    private void waitPastPuffDelay() throws InterruptedException {
        // 600 ms clears the 400 ms delay with a 200 ms margin; idle() then runs whatever
        // main-looper work has come due.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapColor(int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(R.id.color_button).performClick();
        }
    }

    @Test
    public void launchShowsStoredStateFullScreenWithBanner() {
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(flags, activity.findViewById(R.id.vapelyfe_layout).getSystemUiVisibility() & flags);
        assertEquals("Puffs:\n0", puffs());
        assertEquals(R.drawable.bg_black, vapeImage());
        assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
    }

    @Test
    public void holdPlaysAndCountsOnePuffPerHold() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN);
        assertTrue(activity.mp.isPlaying());
        waitPastPuffDelay();
        // Two waits total 1200 ms yet the count stays at 1, so a hold counts once however long it
        // lasts.
        waitPastPuffDelay();
        assertEquals("Puffs:\n1", puffs());
        assertEquals(1, prefs().getInt("puffs_count", 0));

        touch(MotionEvent.ACTION_UP);
        assertFalse(activity.mp.isPlaying());
        // Lets work queued by the release run before the next press.
        shadowOf(Looper.getMainLooper()).idle();
        touch(MotionEvent.ACTION_DOWN);
        assertTrue(activity.mp.isPlaying());
        waitPastPuffDelay();
        assertEquals("Puffs:\n2", puffs());

        // Pressing again while the player is still preparing after a release leaves it working; the
        // host's player answers calls in the wrong state as a device's does.
        shadowOf(activity.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        touch(MotionEvent.ACTION_UP);
        touch(MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idle();
        touch(MotionEvent.ACTION_UP);
        touch(MotionEvent.ACTION_DOWN);
        assertTrue(activity.mp.isPlaying());
    }

    @Test
    public void shortPressPlaysButCountsNoPuff() throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN);
        assertTrue(activity.mp.isPlaying());
        // The release comes before any wait, so the puff scheduled by this press must be dropped.
        touch(MotionEvent.ACTION_UP);
        waitPastPuffDelay();
        assertEquals("Puffs:\n0", puffs());
        assertEquals(0, prefs().getInt("puffs_count", 0));
    }

    @Test
    public void colorButtonStepsWrapsAndHintsOnGray() {
        int[] images = {R.drawable.bg_white, R.drawable.bg_red, R.drawable.bg_orange, R.drawable.bg_yellow,
                R.drawable.bg_green, R.drawable.bg_teal, R.drawable.bg_blue, R.drawable.bg_purple,
                R.drawable.bg_pink, R.drawable.bg_gray, R.drawable.bg_black};
        for (int i = 0; i < images.length; i++) {
            tapColor(1);
            // Tap i+1 stores (i+1) % 11: the tenth tap stores 10 (gray) and the eleventh wraps to
            // 0 (black).
            assertEquals((i + 1) % 11, prefs().getInt("vape_color", -1));
            assertEquals(images[i], vapeImage());
            // No toast for the first nine taps, one on reaching gray, and still one after black,
            // so the hint appears once.
            assertEquals(i < 9 ? 0 : 1, ShadowToast.shownToastCount());
        }
        assertEquals("Try holding the button... ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShowsNeoAndEndsTheHint() {
        activity.findViewById(R.id.color_button).performLongClick();
        assertEquals(R.drawable.bg_neo, vapeImage());
        // The long press changes the image and the flag but leaves vape_color alone, which is why
        // ten taps then land on 10.
        assertEquals(1, prefs().getInt("found_neo", 0));

        tapColor(10);
        assertEquals(10, prefs().getInt("vape_color", -1));
        assertEquals(R.drawable.bg_gray, vapeImage());
        // Gray is reached again, yet no hint appears once found_neo is set.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void relaunchShowsStoredCountAndColor() throws InterruptedException {
        // Two taps store color 2, which shows as red.
        tapColor(2);
        touch(MotionEvent.ACTION_DOWN);
        waitPastPuffDelay();
        touch(MotionEvent.ACTION_UP);

        // The new activity reads the same preferences, so it should show the stored count and
        // color.
        activity = launch();
        assertEquals("Puffs:\n1", puffs());
        assertEquals(R.drawable.bg_red, vapeImage());
    }
}
