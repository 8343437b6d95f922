/*
 * Holds one snapshot of playback settings that TempoModel refills and republishes on every song or
 * note-value update.
 */
package tempo.control;

import com.synotia.playback.v2.AudioEngine;
import com.synotia.playback.v2.data.TimeSignature;

public class PlaybackState {
    public TimeSignature timeSignature;
    public int tempo;
    public int barsLimit;
    public boolean playing;
    public AudioEngine.NoteValue beatValue;
}
