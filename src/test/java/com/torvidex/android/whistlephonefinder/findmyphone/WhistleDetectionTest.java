/*
 * Runs the whistle service end to end on a simulated microphone given to ShadowAudioRecord and
 * checks what the recorder and detector threads lead to: an alert activity and toast on a steady
 * tone, nothing on silence, noise or a short burst, the microphone released once the service is
 * destroyed, and the restart alarm with its broadcast receiver. The threads run for real, so the
 * tests wait in wall-clock time and idle the main looper to run what the detector posts.
 */
package com.torvidex.android.whistlephonefinder.findmyphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class WhistleDetectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlphConstantsClass settings = new AlphConstantsClass(app);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * The microphone: a tone of hz for its first toneFrames frames of 1024 samples (all when
     * negative) and silence after, or white noise when hz is 0; each frame takes 5 ms.
     */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final double hz;
        private final int toneFrames;
        /**
         * A fixed seed makes the noise the same on every run.
         */
        private final Random random = new Random(7);
        /**
         * Volatile because the recorder thread counts frames here while the test thread reads the
         * count.
         */
        private volatile int frames;
        /**
         * Keeps counting across reads so the sine keeps its phase from one frame to the next.
         */
        private int sample;

        Microphone(double hz, int toneFrames) {
            this.hz = hz;
            this.toneFrames = toneFrames;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
            for (int i = 0; i < size; i += 2, sample++) {
                // At hz 0 each sample is Gaussian noise with standard deviation 4000; otherwise a
                // sine of amplitude 8000 while the tone lasts, then 0. At 2000 Hz, sample 5 is
                // 8000 times sin(2π·2000·5/44100), about 8000 times 0.989, so about 7914.
                double level = hz == 0 ? 4000 * random.nextGaussian()
                        : toneFrames < 0 || frames < toneFrames ? 8000 * Math.sin(2 * Math.PI * hz * sample / 44100) : 0;
                // The low byte is written first and then the high byte, the little-endian 16-bit
                // layout that PCM_16BIT reads.
                buffer[offset + i] = (byte) (short) level;
                buffer[offset + i + 1] = (byte) ((short) level >> 8);
            }
            // A 2048-byte read counts as one frame; a smaller read counts as none, since the
            // integer division drops it.
            frames += size / 2048;
            try {
                // The 5 ms pause paces the recorder, so 400 frames take at least about two
                // seconds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is set again, so a thread being stopped still sees it.
                Thread.currentThread().interrupt();
            }
            return size;
        }
    }

    @After
    public void clearMicrophone() {
        // The source is held statically by ShadowAudioRecord, so it is cleared after each test.
        ShadowAudioRecord.clearSource();
    }

    private ServiceController<AlphWhistleServiceActivity> listen(Microphone microphone) {
        ShadowAudioRecord.setSource(microphone);
        // startCommand(0, 1) delivers a start with no flags and start id 1.
        return Robolectric.buildService(AlphWhistleServiceActivity.class).create().startCommand(0, 1);
    }

    /**
     * Waits in 20 ms steps, idling the main looper each time so the detector's posted callback
     * runs, until an activity starts, the microphone has produced the given number of frames, or
     * 500 steps pass, about ten seconds; a last 50 ms wait and idle catch a post that arrives just
     * after. Returns the started activity, taking it off the queue, or null.
     */
    private Intent openedActivity(Microphone microphone, int frames) throws InterruptedException {
        for (int wait = 0; wait < 500 && microphone.frames < frames; wait++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(app).peekNextStartedActivity() != null) {
                break;
            }
        }
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void whistleOpensTheAlertStopsTheServiceAndSchedulesARestart() throws Exception {
        // StopService "0" is the setting under which the destroyed service schedules its restart.
        settings.save("StopService", "0");
        // A 2000 Hz tone on every frame, with up to 400 frames, about two seconds, for it to be
        // heard.
        Microphone microphone = new Microphone(2000, -1);
        ServiceController<AlphWhistleServiceActivity> service = listen(microphone);
        Intent alert = openedActivity(microphone, 400);
        assertEquals(AlphWhistleAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("Whistle detected", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        long now = System.currentTimeMillis();
        service.destroy();
        // After destroy, the recorder may still finish one read already under way, so the count
        // may grow by one and no more.
        int frames = microphone.frames;
        Thread.sleep(100);
        assertTrue("the microphone is released", microphone.frames <= frames + 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The time is taken before destroy, and the restart is expected five seconds after it,
        // within 100 ms.
        assertEquals(now + 5000, alarm.getTriggerAtMs(), 100);
        assertEquals(234, shadowOf(alarm.operation).getRequestCode());
        assertEquals(WhistleBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void silenceNoiseAndAShortBurstOpenNothing() throws Exception {
        // Silence from a tone of zero frames, white noise, and a ten-frame burst at 2000 Hz; the
        // burst gives at most 10 whistle frames among DetectorThread's last 20, fewer than the 15
        // it needs.
        Microphone[] sounds = {new Microphone(2000, 0), new Microphone(0, -1), new Microphone(2000, 10)};
        for (Microphone microphone : sounds) {
            ServiceController<AlphWhistleServiceActivity> service = listen(microphone);
            // Eighty frames give the detector several full 20-frame windows in which nothing may
            // fire.
            assertNull(openedActivity(microphone, 80));
            service.destroy();
        }
    }

    @Test
    public void aSecondStartLeavesNoRecorderRunningAfterTheServiceStops() throws Exception {
        Microphone microphone = new Microphone(2000, 0);
        // A second start command on a running service must leave no extra recorder behind once the
        // service is destroyed.
        listen(microphone).startCommand(0, 2).destroy();
        // The first 100 ms lets any read under way finish; the count must then stay the same over
        // the next 100 ms.
        Thread.sleep(100);
        int frames = microphone.frames;
        Thread.sleep(100);
        assertEquals("the microphone is released", frames, microphone.frames);
    }

    @Test
    public void restartAlarmStartsTheServiceUnlessStoppedOrRunning() {
        settings.save("StopService", "0");
        // With StopService "0", destroying the service schedules the restart alarm that is fired
        // next.
        Robolectric.buildService(AlphWhistleServiceActivity.class).create().destroy();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AlphWhistleServiceActivity.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AlphWhistleServiceActivity.class);
        // Listing the service as running makes the receiver skip the start.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        new WhistleBroadcastReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());

        // With StopService "1" and no service running, the receiver still starts nothing.
        settings.save("StopService", "1");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.emptyList());
        new WhistleBroadcastReceiver().onReceive(app, new Intent());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
