package app.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.tempolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimeSignatureDialogTest {

    @Test
    public void unpaidUsersPickOnlyTheFreeSignatures() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.setTheme(R.style.Theme_MaterialComponents_Light_DarkActionBar);
        List<TimeSignature> picked = new ArrayList<>();
        TimeSignatureDialog dialog = TimeSignatureDialog.newInstance(new TimeSignature(4, 4));
        dialog.setListener((oldValue, newValue) -> { picked.add(oldValue); picked.add(newValue); });
        dialog.show(activity.getSupportFragmentManager(), "ts_fragment_dialog");
        shadowOf(Looper.getMainLooper()).idle();

        List<View> enabled = new ArrayList<>();
        ViewGroup table = dialog.getView().findViewById(R.id.timeSignaturesTable);
        for (int row = 0; row < table.getChildCount(); row++) {
            ViewGroup cells = (ViewGroup) table.getChildAt(row);
            for (int cell = 0; cell < cells.getChildCount(); cell++) {
                View button = cells.getChildAt(cell);
                if (button.isEnabled() && button.getTag() != null) enabled.add(button);
            }
        }
        assertEquals(4, enabled.size());
        assertTrue(enabled.get(2).isSelected());
        assertFalse(((View) table.findViewWithTag(new TimeSignature(7, 8, new int[] {2, 2, 3}))).isEnabled());

        enabled.get(1).performClick();
        assertEquals(new TimeSignature(4, 4), picked.get(0));
        assertEquals(new TimeSignature(3, 4), picked.get(1));
        assertTrue(enabled.get(1).isSelected());
    }
}
