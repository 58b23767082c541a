package com.ixmetra.illangai_vaanoli;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

import radioschedule.ScheduleServer;

/**
 * The app's start (README: mvn -B test -Dtest=StartApp): its host, here Robolectric, starts the
 * launcher activity with the stand-ins of stubs/, runs the clock past start-up, runs the service
 * that the activity started, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: it knows every media source, and draws a frame as its clock moves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowChoreographer.setPaused(true);
        System.setProperty("firebase.database", "stubs/database.json");
        try (ScheduleServer schedule = ScheduleServer.station().route()) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // 14 s of the device's clock, a frame at a time; the first second also in real time,
            // for the schedule's answer.
            for (int frame = 0; frame < 14000 / 15; frame++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(15));
                if (frame < 100) {
                    Thread.sleep(10);
                }
            }
            Intent started = shadowOf(app).getNextStartedService();
            BackgroundSoundService service = null;
            if (started != null) {
                service = Robolectric.buildService(BackgroundSoundService.class, started).create().startCommand(0, 1).get();
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(15));
            }

            System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.now_play)).getText());
            System.out.println("Clock: " + ((TextView) activity.findViewById(R.id.time)).getText());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()) {
                    System.out.println("Dialog: " + ((ShadowAlertDialog) shadowOf(dialog)).getMessage());
                }
            }
            boolean playing = service != null && service.mediaPlayer != null && service.mediaPlayer.isPlaying();
            System.out.println("Stream: " + (playing ? "playing " + app.getString(R.string.stream_url) : "not playing"));
        } finally {
            System.clearProperty("firebase.database");
        }
    }
}
