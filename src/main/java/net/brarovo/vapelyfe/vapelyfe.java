/*
 * Shows a vape image that plays a looping-free sound clip while pressed and counts a puff once a
 * press has lasted 400 ms. Puff totals, the chosen color and whether the hidden neo look was found
 * are kept as ints in a private preferences file. Touch events drive the player through start,
 * stop and asynchronous re-prepare, with the prepared flag gating new presses. Each press starts a
 * short-lived thread held in puffChecker, which a release interrupts to cancel the count. Color
 * ids 0 to 10 map to vape images and wrap around when cycled.
 */
package net.brarovo.vapelyfe;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class vapelyfe extends Activity {

    /**
     * mp plays the vape sound on each press and is reused across presses, so its state must stay
     * in step with the playing and prepared flags.
     */
    MediaPlayer mp, fade;
    private boolean playing = false;
    /**
     * Starts true because MediaPlayer.create hands back a player that is already prepared; it
     * turns false only while prepareAsync is pending after a release.
     */
    private boolean prepared = true;
    Context context;
    ImageView vape;
    int colorID = 0;
    /**
     * Allows at most one puff per press; the delayed check clears it after counting and a release
     * sets it back.
     */
    private boolean shouldAddPuff = true;
    public String logTag = "VapeLyfe";
    public TextView puffsView;
    /**
     * Holds the most recent delayed puff thread so a release can interrupt it before it counts.
     */
    public Thread puffChecker;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_vapelyfe);
        // Sticky immersive mode keeps the status and navigation bars hidden, returning them only
        // briefly after a swipe from the edge.
        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        findViewById(R.id.vapelyfe_layout).setSystemUiVisibility(uiOptions);

        // Audio stuff
        context = getApplicationContext();
        mp = MediaPlayer.create(context, R.raw.vape_med);
        fade = MediaPlayer.create(context, R.raw.fade);
        // Fires after each prepareAsync in the touch handler, letting the next press start the
        // sound again.
        mp.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        prepared = true;
                    }
                }
        );

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mp.release();
        fade.release();
    }

    public void init() {

        // Variables
        prefs = getSharedPreferences("vapelyfe", MODE_PRIVATE);

        // Show puffs
        puffsView = findViewById(R.id.puffs_view);
        updatePuffs();

        // Set the initial background for the vape
        vape = findViewById(R.id.vape_view);
        setColor(readData("vape_color"));
        // Keeps the field equal to the stored id so cycleColor advances from the saved color; on a
        // fresh install both reads give 0, black.
        colorID = readData("vape_color");

        vape.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(logTag, "TOUCH EVENT");
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A press while the player is still preparing after a release plays no sound.
                    if (!playing && prepared) {
                        // Begins playback 50 ms into the clip each time.
                        mp.seekTo(50);
                        mp.start();
                        playing = true;
                    }
                    // Counts a puff when the vape is held down
                    if (shouldAddPuff) {
                        addPuff();
                    }
                }
                // Cancel is handled like a lift so a gesture taken over by the system still stops
                // the sound.
                if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (playing) {
                        // A stopped MediaPlayer cannot start again until it is prepared, so
                        // prepared goes false and prepareAsync runs; presses during that gap play
                        // no sound.
                        mp.stop();
                        playing = false;
                        // Interrupting the sleeping thread makes sleep throw, so a press released
                        // before 400 ms never posts the count; a count already posted still runs.
                        puffChecker.interrupt();
                        shouldAddPuff = true;
                        prepared = false;
                        mp.prepareAsync();
                    }
                }
                // Returning true claims the gesture, which is what lets the later UP and CANCEL
                // events reach this listener.
                return true;
            }
        });

        Button cycleButton = findViewById(R.id.color_button);
        // Long press unlocks the hidden neo color
        cycleButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                rockTheNeo();
                return true;
            }
        });

        // AdMob banner
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void updatePuffs() {
        // Missing keys read as 0, so the view shows "Puffs:\n0" until the first counted puff.
        int puffsCount = readData("puffs_count");
        puffsView.setText("Puffs:\n" + puffsCount);
    }


    // Resets the player state shortly after a signal to stop went out
    private void stopSound() {
        puffChecker = new Thread() {
            public void run() {
                try {
                    sleep(500);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            shouldAddPuff = true;
                            prepared = false;
                            mp.prepareAsync(); // Re-prepare so the player can start again
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        puffChecker.start();
    }

    private void addPuff() {
        // Runs on a background thread so the 400 ms wait does not block the UI; the check itself
        // is posted back to the UI thread, where the flags and views are touched.
        puffChecker = new Thread() {
            public void run() {
                try {
                    sleep(400);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Both flags are checked again after the wait: a press of 1 s with a
                            // stored count of 5 writes 6, while a release within 400 ms leaves
                            // playing false and writes nothing.
                            if (playing && shouldAddPuff) {
                                // Reads the stored total and writes it plus one, so the
                                // preferences file, not a field, holds the running count.
                                writeData("puffs_count", readData("puffs_count") + 1);
                                updatePuffs();
                                shouldAddPuff = false;
                            }
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        puffChecker.start();
    }

    // Reads an int from the shared preferences
    public int readData(String variable) {
        return prefs.getInt(variable, 0);
    }

    // Writes an int to the shared preferences
    public void writeData(String variable, int data) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(variable, data);
        // apply stores the value in memory at once and writes to disk in the background, so the
        // readData call in updatePuffs already sees the new count.
        editor.apply();
    }

    // "Secret" feature
    public void rockTheNeo() {
        // Changes only the image; colorID and vape_color stay as they were, so the next cycle
        // continues from the stored color.
        vape.setImageResource(R.drawable.bg_neo);
        // Once this is 1, reaching gray no longer shows the hint toast.
        writeData("found_neo", 1);
    }

    // Sets the vape image for the given color id
    public void setColor(int colorID) {
        // Ids outside 0 to 10 match no branch and leave the current image unchanged.
        if (colorID == 0) {
            vape.setImageResource(R.drawable.bg_black);
        } else if (colorID == 1) {
            vape.setImageResource(R.drawable.bg_white);
        } else if (colorID == 2) {
            vape.setImageResource(R.drawable.bg_red);
        } else if (colorID == 3) {
            vape.setImageResource(R.drawable.bg_orange);
        } else if (colorID == 4) {
            vape.setImageResource(R.drawable.bg_yellow);
        } else if (colorID == 5) {
            vape.setImageResource(R.drawable.bg_green);
        } else if (colorID == 6) {
            vape.setImageResource(R.drawable.bg_teal);
        } else if (colorID == 7) {
            vape.setImageResource(R.drawable.bg_blue);
        } else if (colorID == 8) {
            vape.setImageResource(R.drawable.bg_purple);
        } else if (colorID == 9) {
            vape.setImageResource(R.drawable.bg_pink);
        } else if (colorID == 10) {
            vape.setImageResource(R.drawable.bg_gray);
            if (readData("found_neo") == 0) {
                Toast.makeText(context, "Try holding the button... ", Toast.LENGTH_LONG).show();
            }
        }
    }

    // Sets the next color in rotation
    public void cycleColor(View v) {
        colorID++;
        // Wraps past the last id: from 10 the increment gives 11, which becomes 0, black, before
        // being saved and shown.
        colorID = colorID > 10 ? 0 : colorID;
        writeData("vape_color", colorID);
        setColor(colorID);
    }
}
