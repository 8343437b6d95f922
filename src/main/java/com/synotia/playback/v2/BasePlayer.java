/*
 * Holds one AudioTrack per player and keeps its stereo volume in line with two inputs, an
 * audio-focus level and a mute flag. Each change is published on PlaybackRelays. Subclasses supply
 * play, stop and sound control and can replace the track through initTrack.
 */
package com.synotia.playback.v2;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.synotia.playback.v2.data.Song;

public abstract class BasePlayer {
    AudioTrack track;

    private float volume;

    private boolean muted;

    public BasePlayer() {
        // Starting at maximum means the focus-gain call in initTrack finds no change, so the first
        // volume emitted comes from a later level change.
        volume = AudioTrack.getMaxVolume();
        initTrack();
    }

    // Applies the mute state to the track and publishes it.
    private void applyMute(boolean mute) {
        muted = mute;
        if (!muted) {
            track.setStereoVolume(volume, volume);
        } else {
            track.setStereoVolume(0f, 0f);
        }
        PlaybackRelays.muteRelay.emit(muted);
    }

    AudioTrack initTrack() {
        track = AudioEngine.getInstance().createTrack();
        setVolumeLevel(AudioManager.AUDIOFOCUS_GAIN);
        applyMute(muted);
        return track;
    }

    abstract void changeSound(int choice);

    boolean isMuted() {
        return muted;
    }

    boolean isPlaying() {
        // Reads the field once so all three checks look at the same track.
        AudioTrack audioTrack = track;
        return audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED
                && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    void mute(boolean mute) {
        applyMute(mute);
    }

    void setVolumeLevel(int focusChange) {
        float newVolume;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                newVolume = AudioTrack.getMaxVolume();
                break;
            default:
                newVolume = 0f;
                break;
        }

        // Only a real change touches the track or emits, so repeated calls with the same level
        // stay quiet; while muted, the new level is stored and applied on unmute.
        if (volume != newVolume) {
            volume = (focusChange == AudioManager.AUDIOFOCUS_GAIN) ? AudioTrack.getMaxVolume() : 0f;
            if (!muted) {
                track.setStereoVolume(volume, volume);
            }
            PlaybackRelays.volumeRelay.emit(volume);
        }
    }
    public abstract void play(Song song, boolean restart, int soundSet, int trackerStartCount, boolean allowTrackChanges, boolean autoAdvance);
    public abstract void stop();
    public abstract void setAllowTrackChanges(boolean allowTrackChanges);
}
