/*
 * Drives the service through Robolectric from a start intent to destroy. It checks that a
 * foreground notification is posted, that the player gets the stream URL and plays once the main
 * looper has run its prepared callback, and that destroy ends both the player and the foreground
 * state.
 */
package com.ixmetra.illangai_vaanoli;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSoundServiceTest {

    @Test
    public void startActionPlaysTheStreamInTheForegroundUntilStopped() {
        // Every source reports a 1000 ms duration and no preparation delay, so prepareAsync
        // completes on the next idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BackgroundSoundService.class)
                .setAction("com.ixmetra.illangai_vaanoli.action.startforeground");
        ServiceController<BackgroundSoundService> controller = Robolectric.buildService(BackgroundSoundService.class, start).create().startCommand(0, 1);
        BackgroundSoundService service = controller.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        MediaPlayer player = service.mediaPlayer;
        // Runs the posted prepared callback, which starts playback; before this idle the player is
        // still preparing.
        shadowOf(getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(service.getString(R.string.stream_url)), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        controller.destroy();
        // END is the state after release, so onDestroy must have freed the player and not merely
        // stopped it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
