/*
 * Runs AlphWhistleAlertActivity under Robolectric with its outputs on and then off, and checks
 * that sound, vibration and torch start as the saved boxes say and that Stop releases them and
 * finishes the screen. The player is read through the static mySong field, and the camera through
 * the private camera field by reflection.
 */
package com.torvidex.android.whistlephonefinder.findmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlphWhistleAlertActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

    private AlphWhistleAlertActivity alert() {
        // ShadowMediaPlayer needs media info registered for a data source before it will prepare
        // it, so the default alarm URI is registered with a 1000 ms length before onCreate
        // prepares the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return Robolectric.buildActivity(AlphWhistleAlertActivity.class).setup().get();
    }

    @Test
    public void alertRingsVibratesAndFlashesUntilStop() {
        AlphWhistleAlertActivity activity = alert();
        MediaPlayer song = AlphWhistleAlertActivity.mySong;
        // Playing and looping show that prepare, setLooping and start all ran.
        assertTrue(song.isPlaying() && song.isLooping());
        assertTrue(shadowOf(vibrator).isVibrating());
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        // The torch mode is read back from the parameters the activity set on the opened camera.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        activity.findViewById(R.id.stopalert).performClick();
        // After Stop the player is released, the static field is cleared, vibration is canceled
        // and the camera is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(song).getState());
        assertNull(AlphWhistleAlertActivity.mySong);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void boxesOffLeaveTheAlertSilent() {
        AlphConstantsClass settings = new AlphConstantsClass(app);
        // With all three boxes saved as "0", nothing is started, and Stop must still finish the
        // screen while every output is null.
        settings.save("soundbox", "0");
        settings.save("vibratebox", "0");
        settings.save("flashbox", "0");
        AlphWhistleAlertActivity activity = alert();
        assertNull(AlphWhistleAlertActivity.mySong);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(ReflectionHelpers.getField(activity, "camera"));
        activity.findViewById(R.id.stopalert).performClick();
        assertTrue(activity.isFinishing());
    }
}
