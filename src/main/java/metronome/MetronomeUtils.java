package metronome;

import android.content.Context;

import com.synotia.playback.v2.data.TimeSignature;

/**
 * The app's practice modes, the signatures of the free version and the display settings that every screen
 * applies (the theme index and the module opacity that theme.AccentPatterns turns into a style).
 */
public class MetronomeUtils {

    public enum PracticeMode {
        SETLIST, GIG, BASIC, PRESET, PRACTICE
    }

    public static final TimeSignature[] FREE_TIME_SIGNATURES = {
            new TimeSignature(2, 4), new TimeSignature(3, 4), new TimeSignature(4, 4), new TimeSignature(6, 8)
    };

    private static int themeIndex;
    private static boolean moduleOpacity;

    public static void applyDisplaySettings(Context context, int themeIndex, boolean moduleOpacity) {
        MetronomeUtils.themeIndex = themeIndex;
        MetronomeUtils.moduleOpacity = moduleOpacity;
    }

    public static int getThemeIndex() {
        return themeIndex;
    }

    public static boolean isModuleOpacity() {
        return moduleOpacity;
    }
}
