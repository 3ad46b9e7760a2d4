/*
 * Shows the detection settings: three check boxes and a volume bar are filled through
 * AlphConstantsClass from saved strings, with flags defaulting to "1" and volume to "50". Moving
 * the bar saves the new percent and applies it to the music stream at once. The start button saves
 * the check boxes, sets StopService to "0", starts the detection service and shows a confirmation
 * and an ad, while the stop button releases the alert player, sets StopService to "1" and stops
 * the service. The StopService flag is what the service's onDestroy and WhistleBroadcastReceiver
 * read to decide whether to restart. Ad handling follows the same flag and fallback as the main
 * screen.
 */
package com.torvidex.android.whistlephonefinder.findmyphone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AlphSettingsActivity extends Activity implements View.OnClickListener {

    private ImageView mStart;
    private ImageView mStop;
    private CheckBox checkBoxflash;
    private CheckBox checkBoxvibrate;
    private CheckBox checkBoxsound;
    private SeekBar seekBar;
    /**
     * Raw saved flags; "1" means checked, any other value leaves the box unchecked.
     */
    private String flashbox;
    private String vibratebox;
    private String soundbox;
    private AlphConstantsClass mAlphConstantsClass;
    InterstitialAd mInterstitialAd;
    private static final String APP_API_KEY = "YOUR_APPTRACKER_API_KEY";
    private static final String LOCATION_CODE = "inapp";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_settings);
        // Same session and caching sequence as the main screen, so this screen has a module cached
        // for its own fallback.
        AppTracker.setModuleListener(leadboltListener);
        AppTracker.startSession(getApplicationContext(), APP_API_KEY);
        RequestLeadBolt();

        Boolean showAds = getApplication()
                .getSharedPreferences("OkeShayO", Context.MODE_PRIVATE)
                .getBoolean("value", true);
        if (showAds) {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();

            mAdView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {

                }

                @Override
                public void onAdLeftApplication() {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdLoaded() {

                }
            });

            mAdView.loadAd(adRequest);
        }

        // Instantiate an InterstitialAd object.
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

        requestNewInterstitial();
        mInterstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                requestNewInterstitial();
                super.onAdFailedToLoad(errorCode);
            }



        });


        checkBoxflash = findViewById(R.id.flashbox);
        checkBoxvibrate = findViewById(R.id.vibratebox);
        checkBoxsound = findViewById(R.id.soundbox);
        // Clearing first means each box ends up checked only when its saved flag is exactly "1".
        checkBoxflash.setChecked(false);
        checkBoxvibrate.setChecked(false);
        checkBoxsound.setChecked(false);


        mAlphConstantsClass = new AlphConstantsClass(this);

        seekBar = findViewById(R.id.seekbar);
        // With nothing saved yet all three read "1", so on a first run every box starts checked.
        flashbox = mAlphConstantsClass.read("flashbox", "1");
        vibratebox = mAlphConstantsClass.read("vibratebox", "1");
        soundbox = mAlphConstantsClass.read("soundbox", "1");

        if (flashbox.equals("1")) {
            checkBoxflash.setChecked(true);

        }
        if (vibratebox.equals("1")) {
            checkBoxvibrate.setChecked(true);

        }
        if (soundbox.equals("1")) {
            checkBoxsound.setChecked(true);

        }
        // The listener is attached before setProgress below, so restoring the saved value fires
        // onProgressChanged whenever it differs from the bar's current progress, which saves it
        // again and applies the volume.
        seekBarValue();

        initialization();
        // onProgressChanged always saves the value as a decimal int, so parseInt gets a number;
        // "50" is used before anything has been saved.
        seekBar.setProgress(Integer.parseInt(mAlphConstantsClass.read("seekBar", "50")));
        // Applies the saved percent even when setProgress fired no change because the bar already
        // held that value.
        initvolume();

    }

    private void seekBarValue() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Saving on every change, not only when tracking stops, keeps the stored value
                // equal to what the bar shows.
                mAlphConstantsClass.save("seekBar", "" + progress);
                setvolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Writes each flag as "1" or "0"; it runs only from the start button, so toggling a box alone
     * saves nothing.
     */
    private void checkbox() {

        if (checkBoxflash.isChecked()) {
            mAlphConstantsClass.save("flashbox", "1");
        } else
            mAlphConstantsClass.save("flashbox", "0");

        if (checkBoxvibrate.isChecked()) {
            mAlphConstantsClass.save("vibratebox", "1");
        } else
            mAlphConstantsClass.save("vibratebox", "0");

        if (checkBoxsound.isChecked()) {
            mAlphConstantsClass.save("soundbox", "1");
        } else
            mAlphConstantsClass.save("soundbox", "0");
    }


    private void initvolume() {

        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Example: saved "50" gives 0.5; with a stream maximum of 15 the cast below truncates 7.5
        // to 7.
        float percent = Float.parseFloat(mAlphConstantsClass.read("seekBar", "50")) / 100;
        int volume = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent);

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

    }

    private void setvolume(int progress) {
        AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Dividing by a float keeps the fraction, where integer division would give 0 for any
        // progress below 100. Example: progress 33 with a maximum of 15 gives 4.95, cast to 4.
        float percent = progress / 100.f;
        int volume = (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent);

        // Flags 0 changes the volume without showing the system volume panel.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void initialization() {

        mStart = findViewById(R.id.startservice);
        mStart.setOnClickListener(this);
        mStop = findViewById(R.id.stop);
        mStop.setOnClickListener(this);
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.startservice:
                // Saved before startService so any later restart check sees "0" and does not treat
                // the service as stopped by the user.
                mAlphConstantsClass.save("StopService", "0");
                checkbox();
                startService(new Intent(getBaseContext(), AlphWhistleServiceActivity.class));
                // The dialog's Ok button calls finishAffinity, which closes this screen and the
                // main screen below it in the task.
                displayAlertToChangeActivity();
                displayInterstitial();
                break;

            case R.id.stop:
                // mySong is a static player on the alert activity; releasing it silences an alert
                // that may still be sounding, and the null check skips this when no player is set.
                if (AlphWhistleAlertActivity.mySong != null) {
                    AlphWhistleAlertActivity.mySong.release();
                    Log.i("ccc", "SongOff");
                }
                // "1" keeps the service from being restarted by the alarm set in onDestroy
                mAlphConstantsClass.save("StopService", "1");
                // stopService leads to the service's onDestroy, which reads StopService; because
                // save commits synchronously, it already finds "1" and schedules no restart.
                stopService(new Intent(getBaseContext(), AlphWhistleServiceActivity.class));
                displayInterstitial();
                break;
        }
    }

    /**
     * Sets a one-shot wake-up alarm one second ahead that broadcasts to WhistleBroadcastReceiver;
     * request code 234 matches the service's and the receiver's alarms, so an equal PendingIntent
     * is reused and a new call replaces a pending alarm instead of adding one.
     */
    public void startAlert() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000), PendingIntent.getBroadcast(this.getApplicationContext(), 234, new Intent(this, WhistleBroadcastReceiver.class), 0));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Same flag test and AppTracker fallback as displayInterstitial on the main screen.
     */
    private void displayInterstitial() {
        Boolean showAds = getApplication()
                .getSharedPreferences("OkeShayO", Context.MODE_PRIVATE)
                .getBoolean("value", true);
        if (showAds) {

            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else
                displayLeadBolt();


        }
    }

    /**
     * Drops the current module and caches a new one so the fallback has something ready.
     */
    private void RequestLeadBolt() {
        AppTracker.destroyModule();
        AppTracker.loadModuleToCache(getApplicationContext(), LOCATION_CODE);
    }

    private void displayLeadBolt() {
        AppTracker.loadModule(getApplicationContext(), LOCATION_CODE);
    }

    /**
     * Re-caches the module on the main thread after it closes; the other callbacks do nothing.
     */
    private AppModuleListener leadboltListener = new AppModuleListener() {
        @Override
        public void onModuleLoaded(String placement) {

        }

        @Override
        public void onModuleFailed(String placement, String error, boolean isCache) {

        }

        @Override
        public void onModuleClosed(String placement, boolean reward) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    RequestLeadBolt();
                }
            });

        }

        @Override
        public void onModuleClicked(String placement) {

        }

        @Override
        public void onModuleCached(String placement) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {

                }
            });
        }
    };

    /**
     * Confirms the start; Ok dismisses the dialog and finishes this activity along with those
     * below it in the task, while the started service keeps running.
     */
    private void displayAlertToChangeActivity(){
        AlertDialog.Builder alert = new AlertDialog.Builder(AlphSettingsActivity.this);
            alert.setTitle(getResources().getString(R.string.app_name));
            alert.setMessage("Your Whistle service has been started and it will start when it will detect whistle");
            alert.setPositiveButton("Ok",new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                finishAffinity();
            }
        });alert.show();
    }
}
