package metronome;

/**
 * Playback flags and volume of the metronome; the presenter updates the fields in place and emits it again.
 */
public class MetronomeParams {
    public boolean playing;
    public boolean muted;
    public float volume;

    public MetronomeParams(boolean playing, boolean muted, float volume) {
        this.playing = playing;
        this.muted = muted;
        this.volume = volume;
    }
}
