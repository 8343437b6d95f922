/*
 * Bound service that owns a dedicated audio-priority HandlerThread and a PlaybackHandler on it.
 * Each public command becomes a Message posted to that handler, so all player changes happen on
 * one thread in queue order. isMuted and isPlaying instead read state directly from the caller's
 * thread. The binder hands in-process clients this object.
 */
package com.synotia.playback.v2;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.synotia.playback.v2.data.Song;

public class PlaybackService extends Service {
    private static final String tag = PlaybackService.class.getSimpleName();

    private PlaybackHandler handler;

    private final PlaybackService.LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public PlaybackService getService() {
            return PlaybackService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The command thread runs at audio scheduling priority and lives until onDestroy quits its
        // looper.
        HandlerThread thread = new HandlerThread("Playback Service Thread", Process.THREAD_PRIORITY_AUDIO);
        thread.start();
        handler = new PlaybackHandler(this, thread.getLooper());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(tag,"onRebind()");
    }

    @Override
    public void onDestroy() {
        // A queued stop stops and releases the track; the handler thread quits once it has run.
        stop();
        handler.getLooper().quitSafely();
        handler.release();
        super.onDestroy();
    }

    public void setAllowTrackChanges(boolean state) {
        final PlaybackHandler.PlaybackCommand command = PlaybackHandler.PlaybackCommand.ALLOW_TRACK_CHANGES;
        Message msg = Message.obtain(null, command.ordinal(), (state) ? 1 : 0, 1);
        // Pending commands of the same kind are removed first, so only the newest waits; two quick
        // calls made before the thread runs apply just the second.
        handler.removeMessages(command.ordinal());
        handler.sendMessage(msg);
    }

    public void changeSound(int choice) {
        final PlaybackHandler.PlaybackCommand command = PlaybackHandler.PlaybackCommand.CHANGE_SOUND;
        Message msg = Message.obtain(null, command.ordinal(), choice, 0);
        handler.removeMessages(command.ordinal());
        handler.sendMessage(msg);
    }

    /**
     * Reads the player's mute flag directly, so a setMuted still waiting in the queue is not yet
     * reflected.
     */
    public boolean isMuted() {
        return handler.isMuted();
    }

    public boolean isPlaying() {
        return handler.isPlaying();
    }

    public void setMuted(boolean state) {
        final PlaybackHandler.PlaybackCommand command = PlaybackHandler.PlaybackCommand.MUTE;
        Message msg = Message.obtain(null, command.ordinal(), (state) ? 1 : 0, 0);
        handler.removeMessages(command.ordinal());
        handler.sendMessage(msg);
    }

    /**
     * Bundle keys must match the ones read in PlaybackHandler.handleMessage; soundSet and
     * trackerStartCount are stored under wavIndex and trackerBarCounter.
     */
    public void play(Song song, boolean restart, int soundSet, int trackerStartCount, boolean allowTrackChanges, boolean autoAdvance) {
        // Send the command to the actual playback task executor thread. On receipt
        // of the message we unpack all of its data.
        final PlaybackHandler.PlaybackCommand command = PlaybackHandler.PlaybackCommand.PLAY;
        Message msg = Message.obtain(null, command.ordinal(), 0, 0);
        Bundle data = new Bundle();
        data.putParcelable("song", song);
        data.putBoolean("restart",restart);
        data.putInt("wavIndex", soundSet);
        data.putInt("trackerBarCounter", trackerStartCount);
        data.putBoolean("allowTrackChanges", allowTrackChanges);
        data.putBoolean("autoAdvance", autoAdvance);
        msg.setData(data);
        // A PLAY that is still waiting is replaced by this one, so a quick series of play calls
        // starts only the last song.
        handler.removeMessages(command.ordinal());
        handler.sendMessage(msg);
    }

    public void stop() {
        final PlaybackHandler.PlaybackCommand command = PlaybackHandler.PlaybackCommand.STOP;
        // arg1 and arg2 of 0 make the handler emit stop reason 0, as opposed to the 1 or 257 sent
        // when playback finishes.
        Message msg = Message.obtain(null, command.ordinal(), 0, 0);
        handler.removeMessages(command.ordinal());
        handler.sendMessage(msg);
    }
}
