/*
 * Opens three dialogs from the main screen in turn, the what's-new alert, the time-signature table
 * and the upgrade dialog, and checks their colors and sizes. Each one is dismissed before the next
 * is opened. The helper dialog idles the main looper before it looks a fragment up by tag, so the
 * transaction started by the tap has committed.
 */
package com.synotia.main_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.meter.MeterDialogsTest;

import com.google.android.material.color.MaterialColors;
import com.synotia.MyApplication;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.tempolite.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's dialogs on the default (dark) theme at a phone's size, with real text measuring. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadableDialogsTest {

    private static Dialog dialog(TempoActivity activity, String tag) {
        MeterDialogsTest.idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void dialogsDrawChoicesInTheAccentAndFitTheScreen() throws Exception {
        // Version 0, set before the screen starts, makes it show what's new after a delay, hence
        // the 7 s idle below.
        MyApplication.getInstance().getSettings().setVersion(0);
        TempoActivity activity = MeterDialogsTest.startMainScreen();
        // The theme's colorSecondary is the accent that every choice must be drawn in.
        int accent = MaterialColors.getColor(activity, R.attr.colorSecondary, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        AlertDialog whatsNew = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(accent, whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
        whatsNew.dismiss();

        MeterDialogsTest.tap(activity.findViewById(R.id.meterButton));
        Dialog signatures = dialog(activity, "ts_fragment_dialog");
        ViewGroup table = signatures.findViewById(R.id.timeSignaturesTable);
        assertEquals(accent, ((TextView) table.findViewWithTag(new TimeSignature(3, 4))).getCurrentTextColor());
        // 5/4 is drawn with an alpha below 0x80, less than half opaque, unlike 3/4, which is drawn
        // in the accent.
        assertTrue(Color.alpha(((TextView) table.findViewWithTag(new TimeSignature(5, 4))).getCurrentTextColor()) < 0x80);
        ViewGroup row = (ViewGroup) table.getChildAt(0);
        // The fourth cell of the first row must end inside the row at this screen width.
        assertTrue(row.getChildAt(3).getRight() <= row.getWidth());
        signatures.dismiss();

        MeterDialogsTest.tap(activity.findViewById(R.id.upgrade_button));
        Dialog upgrade = dialog(activity, "upgrade_fragment_dialog");
        // The upgrade dialog spans the full screen width, and its button label fits on one line.
        assertEquals(activity.getWindow().getDecorView().getWidth(), upgrade.getWindow().getDecorView().getWidth());
        assertEquals(1, ((TextView) upgrade.findViewById(R.id.upgrade_button)).getLineCount());
    }
}
