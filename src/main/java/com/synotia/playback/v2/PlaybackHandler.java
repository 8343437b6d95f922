/*
 * Runs playback commands one at a time on the looper it is given and drives a single TrackPlayer
 * that it creates. Each Message's what is a PlaybackCommand ordinal; PLAY unpacks a Bundle, and
 * the others read arg1 and arg2. Starting playback posts a foreground notification on the owning
 * Service and stopping removes it, so the context must be that Service.
 */
package com.synotia.playback.v2;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.data.Song;
import com.synotia.tempolite.R;

final class PlaybackHandler extends Handler {
    private static String tag = PlaybackHandler.class.getSimpleName();

    private Context context;

    private BasePlayer player;

    private void stopForegroundNotification() {
        Service service = (Service) context;
        service.stopForeground(true);
    }

    PlaybackHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
        // TrackPlayer gets this handler back, so its finished-playback STOP messages are handled
        // on this same thread.
        player = new TrackPlayer(this);
    }

    boolean isMuted() {
        return player.isMuted();
    }

    private void showForegroundNotification(Song song) {
        Service service = (Service) context;
        Intent notificationIntent = new Intent(context, TempoActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Tapping the notification reopens TempoActivity in a new, cleared task; FLAG_IMMUTABLE
        // keeps the PendingIntent's intent fixed.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Tempo_Channel_Id_3")
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle("Tempo")
                .setContentText((song != null)
                        ? song.getTempo() + " bpm"
                        : "")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);

        // The string resource id serves as the notification id, so each play updates the same
        // notification.
        service.startForeground(R.string.app_name, builder.build());
    }

    boolean isPlaying() {
        return player.isPlaying();
    }

    @Override
    public void handleMessage(Message msg) {
        // what indexes values() directly, so senders must use PlaybackCommand ordinals and the
        // enum order must not change; a value out of range throws ArrayIndexOutOfBoundsException.
        PlaybackCommand command = PlaybackCommand.values()[msg.what];
        Bundle data;
        Song song;
        switch (command) {
            case PLAY:
                data = msg.getData();
                song = data.getParcelable("song");
                boolean restart = data.getBoolean("restart");
                int soundSet = data.getInt("wavIndex");
                int trackerStartCount = data.getInt("trackerBarCounter");
                boolean allowTrackChanges = data.getBoolean("allowTrackChanges");
                boolean autoAdvance = data.getBoolean("autoAdvance");
                // A null song only reports not playing; the player and the notification are left
                // as they are.
                if (song != null) {
                    PlaybackRelays.playingRelay.emit(true);
                    player.play(song, restart, soundSet, trackerStartCount, allowTrackChanges, autoAdvance);
                    showForegroundNotification(song);
                } else {
                    PlaybackRelays.playingRelay.emit(false);
                }
                break;
            case STOP:
                // The stop reason packs arg2 into bits 8 and up and arg1 into the low byte.
                // TrackPlayer sends arg1 = 1 and arg2 = stopAtEnd, giving 1 or 257.
                int stopReason = (msg.arg2 << Byte.SIZE) | (msg.arg1);
                player.stop();
                // A stop sent by PlaybackService.stop carries arg1 and arg2 of 0, so it reports
                // reason 0.
                PlaybackRelays.stopReasonRelay.emit(stopReason);
                stopForegroundNotification();
                break;
            case MUTE:
                player.mute(msg.arg1 == 1);
                break;
            case ALLOW_TRACK_CHANGES:
                player.setAllowTrackChanges(msg.arg1 == 1);
                break;
            case CHANGE_SOUND:
                player.changeSound(msg.arg1);
                break;
            // PAUSE has no case and falls through to here, where Handler's default does nothing.
            default:
                super.handleMessage(msg);
        }
    }

    public void release() {
    }

    enum PlaybackCommand {
        PLAY,
        STOP,
        PAUSE,
        CHANGE_SOUND,
        MUTE,
        ALLOW_TRACK_CHANGES
    }
}
