package audio;

/**
 * One span of output from PlaybackWorker to TrackWriter and TrackPlayer: its samples and the
 * events that fall in it. beatIndex is -1 when no beat starts in the span.
 */
public class AudioChunk {
    public short[] samples;
    public boolean finished, stopAtEnd, silent, tempoChanged;
    public int beatIndex = -1, beatTime, beatDurationMs, tempo, barTick, secondTick;
}
