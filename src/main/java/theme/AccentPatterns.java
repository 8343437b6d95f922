package theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Menu;

import androidx.core.content.ContextCompat;

import com.synotia.playback.v2.data.Song;
import com.synotia.tempolite.R;

import metronome.MetronomeUtils;

/**
 * The app's theme and style helper: the style of the stored theme index (pref_key_theme, 0..17, as applied by
 * MetronomeUtils.applyDisplaySettings) in its two families, theme attribute lookups, the styling of locked and
 * upgrade labels, and the accent templates of eighth-based beat groups.
 */
public class AccentPatterns {

    /** With a window action bar: settings, help, setlists, import and upgrade screens. */
    private static final int[] THEMES = {
            R.style.AppTheme_0, R.style.AppTheme_1, R.style.AppTheme_2, R.style.AppTheme_3, R.style.AppTheme_4,
            R.style.AppTheme_5, R.style.AppTheme_6, R.style.AppTheme_7, R.style.AppTheme_8, R.style.AppTheme_9,
            R.style.AppTheme_10, R.style.AppTheme_11, R.style.AppTheme_12, R.style.AppTheme_13, R.style.AppTheme_14,
            R.style.AppTheme_15, R.style.AppTheme_16, R.style.AppTheme_17
    };

    /** Without an action bar: the main screen, which sets its own Toolbar. */
    private static final int[] NO_ACTION_BAR_THEMES = {
            R.style.AppTheme_0_NoActionBar, R.style.AppTheme_1_NoActionBar, R.style.AppTheme_2_NoActionBar,
            R.style.AppTheme_3_NoActionBar, R.style.AppTheme_4_NoActionBar, R.style.AppTheme_5_NoActionBar,
            R.style.AppTheme_6_NoActionBar, R.style.AppTheme_7_NoActionBar, R.style.AppTheme_8_NoActionBar,
            R.style.AppTheme_9_NoActionBar, R.style.AppTheme_10_NoActionBar, R.style.AppTheme_11_NoActionBar,
            R.style.AppTheme_12_NoActionBar, R.style.AppTheme_13_NoActionBar, R.style.AppTheme_14_NoActionBar,
            R.style.AppTheme_15_NoActionBar, R.style.AppTheme_16_NoActionBar, R.style.AppTheme_17_NoActionBar
    };

    /** One beat group of an eighth-based signature per subdivision (icons beatpattern_8_0..2): head, then the next eighths. */
    private static final Song.BeatAccent[][] EIGHTH_PATTERNS = {
            {Song.BeatAccent.ACCENT, Song.BeatAccent.NO_ACCENT, Song.BeatAccent.NO_ACCENT},
            {Song.BeatAccent.ACCENT, Song.BeatAccent.SILENT, Song.BeatAccent.SILENT},
            {Song.BeatAccent.ACCENT, Song.BeatAccent.SILENT, Song.BeatAccent.NO_ACCENT}
    };

    public static int getNoActionBarThemeId() {
        return NO_ACTION_BAR_THEMES[MetronomeUtils.getThemeIndex()];
    }

    public static int getThemeResId() {
        return THEMES[MetronomeUtils.getThemeIndex()];
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
    }

    public static int getAttrDimensionPixelSize(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /** Tints the item icons with the theme's control colour. */
    public static void tintMenu(Context context, Menu menu) {
        int color = getAttrColor(context, R.attr.colorControlNormal);
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setTint(color);
            }
        }
    }

    /** An option label or a preference title that needs an upgrade: its text with the locked marker. */
    public static CharSequence markUnavailable(Context context, CharSequence label) {
        return label == null ? null : label + context.getString(R.string.locked_suffix);
    }

    /** The title of the upgrade entry, in the theme's accent colour. */
    public static CharSequence applyUpgradeStyle(Context context, CharSequence title) {
        if (title == null) {
            return null;
        }
        SpannableString styled = new SpannableString(title);
        styled.setSpan(new ForegroundColorSpan(getAttrColor(context, R.attr.colorSecondary)), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /** The accent template of one beat group; callers use it for eighth-based signatures (beatUnit 8). */
    public static Song.BeatAccent[] getPattern(int beatUnit, int subdivision) {
        return EIGHTH_PATTERNS[subdivision].clone();
    }
}
