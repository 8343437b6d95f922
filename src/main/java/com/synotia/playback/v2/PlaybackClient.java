/*
 * Wraps a bound connection to PlaybackService for UI code. Binding starts in the constructor but
 * completes asynchronously. Until onServiceConnected runs, every command is dropped and both
 * queries answer false. Callers must call unbind when done.
 */
package com.synotia.playback.v2;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.synotia.playback.v2.data.Song;

public class PlaybackClient {
    private Context context;

    private boolean bound = false;

    private PlaybackService service;

    private ServiceConnection con = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            service = ((PlaybackService.LocalBinder) iBinder).getService();
            // The service reference is used only while bound is true; a disconnect clears the flag
            // but keeps the old reference.
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bound = false;
        }
    };

    public PlaybackClient(Context context) {
        this.context = context;
        bindService();
    }

    private void bindService() {
        Intent intent = new Intent(context, PlaybackService.class);
        // BIND_AUTO_CREATE creates the service if needed, so the client does not have to start it
        // first.
        context.bindService(intent, con, Context.BIND_AUTO_CREATE);
    }

    public void setAllowTrackChanges(boolean state) {
        if (bound) {
            service.setAllowTrackChanges(state);
        }
    }

    public void changeSound(int choice) {
        if (bound) {
            service.changeSound(choice);
        }
    }

    public boolean isMuted() {
        // Queries run on the caller's thread and read the service's state directly rather than
        // through its command queue.
        if (bound) {
            return service.isMuted();
        } else {
            return false;
        }
    }

    public boolean isPlaying() {
        if (bound) {
            return service.isPlaying();
        } else {
            return false;
        }
    }

    public void setMuted(boolean state) {
        if (bound) {
            service.setMuted(state);
        }
    }

    public void play(Song song, boolean restart, int soundSet, int trackerStartCount, boolean allowTrackChanges, boolean autoAdvance) {
        if (bound) {
            service.play(song, restart, soundSet, trackerStartCount, allowTrackChanges, autoAdvance);
        }
    }

    public void stop() {
        if (bound) {
            service.stop();
        }
    }

    /**
     * The bound flag is cleared here, so calls after unbind are dropped instead of reaching the old
     * service instance.
     */
    public void unbind() {
        context.unbindService(con);
        bound = false;
    }
}
