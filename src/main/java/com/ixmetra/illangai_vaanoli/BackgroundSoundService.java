/*
 * Runs the live stream as a started foreground service. A start intent with the startforeground
 * action posts a low-importance notification, calls startForeground and builds one MediaPlayer,
 * which prepares the stream URL without blocking and starts itself once prepared. Any other
 * intent, or a null one, changes nothing. onDestroy does the teardown, releasing the player and
 * removing the notification, so the player lasts from the first start action until the service is
 * stopped.
 */
package com.ixmetra.illangai_vaanoli;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Plays the station's live stream in the foreground. MainActivity starts it with the
 * startforeground action and stops it with stopService.
 */
public class BackgroundSoundService extends Service {

    private static final String CHANNEL_ID = "ilangai_vaanoli_stream";
    /**
     * Null until the first start action and again after onDestroy; the tests read it directly.
     */
    MediaPlayer mediaPlayer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.ixmetra.illangai_vaanoli.action.startforeground".equals(intent.getAction())) {
            // Notification channels exist only from Android 8.0 on; creating the same id again is
            // harmless, so every start action may repeat it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                getSystemService(NotificationManager.class).createNotificationChannel(channel);
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .build();
            startForeground(1, notification);
            // Keeps a repeated start action from building a second player while one already
            // streams.
            if (mediaPlayer == null) {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build());
                    mediaPlayer.setDataSource(getString(R.string.stream_url));
                    mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                    // prepareAsync returns at once; the prepared listener set just above calls
                    // start when buffering is done.
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    Log.e("STREAM", "" + e.getMessage());
                }
            }
        }
        // Not sticky: if the system kills the process, the service is not recreated, so the stream
        // stays off until the app starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // reset stops the stream in any state, even while it is still preparing.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopForeground(true);
    }
}
