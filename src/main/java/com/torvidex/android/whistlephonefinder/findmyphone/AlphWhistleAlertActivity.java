package com.torvidex.android.whistlephonefinder.findmyphone;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import java.io.IOException;

/**
 * Opened on a whistle: rings, vibrates and turns the flash on, as chosen on the settings screen,
 * until the user presses Stop.
 */
public class AlphWhistleAlertActivity extends Activity implements View.OnClickListener {

    public static MediaPlayer mySong;
    private Vibrator vibrator;
    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ui_alert);
        findViewById(R.id.stopalert).setOnClickListener(this);

        // Same defaults as the settings screen: a box never saved is on.
        AlphConstantsClass mAlphConstantsClass = new AlphConstantsClass(this);
        if (mAlphConstantsClass.read("soundbox", "1").equals("1")) {
            playSong();
        }
        if (mAlphConstantsClass.read("vibratebox", "1").equals("1")) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for a second, pauses half a second, and repeats from the start.
            vibrator.vibrate(new long[]{0, 1000, 500}, 0);
        }
        if (mAlphConstantsClass.read("flashbox", "1").equals("1")) {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    private void playSong() {
        mySong = new MediaPlayer();
        try {
            mySong.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            // The music stream, whose volume the settings screen sets.
            mySong.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mySong.setLooping(true);
            mySong.prepare();
            mySong.start();
        } catch (IOException e) {
            Log.e("AlphWhistleAlert", "The alarm sound cannot be played", e);
        }
    }

    @Override
    public void onClick(View v) {
        if (mySong != null) {
            mySong.release();
            mySong = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        finish();
    }
}
