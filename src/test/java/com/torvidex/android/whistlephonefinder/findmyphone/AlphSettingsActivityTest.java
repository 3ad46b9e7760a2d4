/*
 * Opens AlphSettingsActivity under Robolectric and checks how it moves choices between its
 * controls, the stored settings and the system. The checkboxes and volume bar load from
 * AlphConstantsClass, the bar sets the music stream volume, Start saves the choices and starts
 * AlphWhistleServiceActivity, and Stop releases the alert's player and stops the service. The
 * tests read and write the same stored keys as the activity, through their own AlphConstantsClass
 * on the application context.
 */
package com.torvidex.android.whistlephonefinder.findmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AlphSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlphConstantsClass settings = new AlphConstantsClass(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    private AlphSettingsActivity open() {
        return Robolectric.buildActivity(AlphSettingsActivity.class).setup().get();
    }

    private boolean checked(AlphSettingsActivity activity, int box) {
        return ((CheckBox) activity.findViewById(box)).isChecked();
    }

    /**
     * Maps a bar value in percent to a music stream level, truncating toward zero: with a maximum
     * of 15, 50 percent gives 7.5 and so level 7.
     */
    private int musicVolume(int percent) {
        return (int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * percent / 100f);
    }

    @Test
    public void openShowsTheSavedChoicesAndSetsTheSavedVolume() {
        AlphSettingsActivity activity = open();
        // With nothing saved, all three boxes are on and the bar sits at 50.
        assertTrue(checked(activity, R.id.flashbox) && checked(activity, R.id.vibratebox) && checked(activity, R.id.soundbox));
        assertEquals(50, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(musicVolume(50), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Saved values are strings with "0" for off; vibratebox is left unsaved to show that a box
        // never saved still reads as on.
        settings.save("flashbox", "0");
        settings.save("soundbox", "0");
        settings.save("seekBar", "20");
        // A newly built activity reads the saved values again.
        activity = open();
        assertFalse(checked(activity, R.id.flashbox));
        assertTrue(checked(activity, R.id.vibratebox));
        assertFalse(checked(activity, R.id.soundbox));
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals(musicVolume(20), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeBarSavesItsValueAndSetsTheMusicVolume() {
        SeekBar bar = open().findViewById(R.id.seekbar);
        // Setting the progress from code fires the bar's change listener, which saves and applies
        // the value at once, with no Start press.
        bar.setProgress(80);
        assertEquals("80", settings.read("seekBar", null));
        assertEquals(musicVolume(80), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void startSavesTheChoicesStartsTheServiceAndItsDialogClosesTheScreens() {
        AlphSettingsActivity activity = open();
        ((CheckBox) activity.findViewById(R.id.vibratebox)).setChecked(false);
        // Start saves each box as "1" when checked and "0" when not, and "0" under StopService.
        activity.findViewById(R.id.startservice).performClick();
        assertEquals("0", settings.read("StopService", null));
        assertEquals("1", settings.read("flashbox", null));
        assertEquals("0", settings.read("vibratebox", null));
        assertEquals("1", settings.read("soundbox", null));
        assertEquals(AlphWhistleServiceActivity.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The dialog shown after the service starts has an OK button that is expected to finish
        // the settings screen.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your Whistle service has been started and it will start when it will detect whistle",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button click posted before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stopReleasesTheSongAndStopsTheServiceForGood() {
        // A fresh player placed directly in the static field lets the test check that Stop
        // releases whatever the alert left there.
        AlphWhistleAlertActivity.mySong = new MediaPlayer();
        open().findViewById(R.id.stop).performClick();
        // END is the state a MediaPlayer reaches once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(AlphWhistleAlertActivity.mySong).getState());
        assertEquals("1", settings.read("StopService", null));
        assertEquals(AlphWhistleServiceActivity.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Building and destroying the service with StopService at "1" must schedule no restart
        // alarm.
        Robolectric.buildService(AlphWhistleServiceActivity.class).create().destroy();
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        // The static field outlives the test, so it is cleared for the tests that follow.
        AlphWhistleAlertActivity.mySong = null;
    }
}
