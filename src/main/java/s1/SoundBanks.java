package s1;

/**
 * Audio buffer presets; a preset's value is stored as the audio buffer size.
 */
public class SoundBanks {

    public static class SoundBank {
        public int audioBufferSize;
    }
}
