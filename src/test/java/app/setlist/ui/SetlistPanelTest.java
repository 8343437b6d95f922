/*
 * Drives the setlist panel of the main screen through its real views: adding songs through the
 * add-song dialog, selecting and stepping through them, the quick-edit sheet, auto-advance on song
 * end, reordering in the song list screen, and reloading after the playback service is replaced.
 * Every test calls start() first, which clears the singleton facades, binds playback, builds the
 * activity and broadcasts a purchase with upgrade_pro set before finding the list. Dialogs are
 * found by fragment tag after idling, and song titles are read from the ListView's adapter items.
 * Stepping and checked positions are asserted on that ListView.
 */
package app.setlist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.meter.MeterDialogsTest;
import app.setlist.ui2.SetlistPresenterTest;

import com.mobeta.android.dslv.DragSortListView;
import com.synotia.AppHost;
import com.synotia.MyApplication;
import com.synotia.main_ui.TempoActivity;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;
import com.synotia.settings.TempoSettings;
import com.synotia.setlists.SongslistActivity;
import com.synotia.tempolite.R;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import tempo.control.TempoModel;

/**
 * The fixed qualifiers give one screen size and density, and NATIVE graphics make text measurement
 * return real widths, which the name-width check relies on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SetlistPanelTest {

    private TempoActivity activity;
    private ListView songs;

    private void start() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Resets the static instance of each listed facade so it is rebuilt against the service
        // bound in this test. The list names two SetlistRepository classes from different
        // packages.
        SetlistPresenterTest.resetFacades(player.PlaybackController.class, r1.PlaybackManager.class, TempoModel.class,
                SetlistRepository.class, setlist.SetlistRepository.class, app.meter.MeterRepository.class,
                app.ui.ModeRepository.class, app.tracker.AutomatorModel.class, app.tracker.TrackerState.class,
                playback.PlaybackSettings.class);
        // Binds before the activity is built, so the activity starts with a playback service to
        // attach to.
        AppHost.bindPlaybackService();
        activity = Robolectric.buildActivity(TempoActivity.class).setup().get();
        LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent("com.synotia.purchase").putExtra("upgrade_pro", true));
        idle();
        // The list is looked up only after idling, once the broadcast has been handled.
        songs = activity.findViewById(R.id.setlist);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T extends android.app.Dialog> T dialog(String tag) {
        idle();
        return (T) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void addSong(String title, int tempo, boolean overwrite) {
        // The model's tempo is set before the button is pressed because the saved song takes the
        // current tempo; selecting the song later restores it.
        TempoModel.getInstance().setTempo(tempo);
        activity.findViewById(R.id.addToSetlistButton).performClick();
        AlertDialog add = dialog("add_song_fragment_dialog");
        if (overwrite) {
            ((CompoundButton) add.findViewById(R.id.overwrite_checkbox)).setChecked(true);
        }
        ((EditText) add.findViewById(R.id.title_edittext)).setText(title);
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String title(int row) {
        return ((SongInfo) songs.getItemAtPosition(row)).getTitle();
    }

    private void tapSong(int position) {
        // getChildAt counts only the rows laid out on screen, so the adapter position is shifted
        // by the first visible position. Rows that are off screen give null.
        MeterDialogsTest.tap(songs.getChildAt(position - songs.getFirstVisiblePosition()));
    }

    private void tap(int id) {
        MeterDialogsTest.tap(activity.findViewById(id));
        idle();
    }

    @Test
    public void panelShowsTheSetlistAddsSongsAndSteps() throws Exception {
        start();
        addSong("Intro", 90, false);
        addSong("Verse", 120, false);
        // With overwrite on, "Chorus" replaces the selected "Verse" instead of being appended, so
        // the count stays 2 and "Chorus" sits at row 1.
        addSong("Chorus", 130, true);
        TextView name = activity.findViewById(R.id.setlistName);
        assertEquals("Setlist 1", name.getText().toString());
        // A view wider than the measured text means the default name is not cut off.
        assertTrue(name.getWidth() > name.getPaint().measureText("Setlist 1"));
        assertEquals(2, songs.getCount());
        assertEquals("Chorus", title(1));
        assertEquals(1, songs.getCheckedItemPosition());

        tapSong(0);
        assertEquals(0, songs.getCheckedItemPosition());
        // Selecting a song loads its saved tempo into the model: "Intro" was saved at 90.
        assertEquals(90, TempoModel.getInstance().getStateStream().blockingFirst().tempo);
        // The step buttons show in gig mode.
        app.ui.ModeRepository.getInstance().setMode(metronome.MetronomeUtils.PracticeMode.GIG);
        // Advances the clock by one second so delayed work from the mode change runs before the
        // step buttons are tapped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tap(R.id.forwardButton);
        tap(R.id.forwardButton);
        // From row 0 in a two-song list, two forward steps stop at the last row, 1, because
        // looping is still off.
        assertEquals(1, songs.getCheckedItemPosition());
        tap(R.id.loopButton);
        dialog("autoadvance_fragment_dialog").findViewById(R.id.loop_switch).performClick();
        idle();
        assertTrue(activity.findViewById(R.id.loopButton).isSelected());
        tap(R.id.forwardButton);
        // With loop on, stepping forward from the last row wraps to row 0.
        assertEquals(0, songs.getCheckedItemPosition());
        tap(R.id.backwardButton);
        // Stepping back from row 0 stays at 0 even with loop on.
        assertEquals(0, songs.getCheckedItemPosition());
    }

    private int tempo() {
        return TempoModel.getInstance().getStateStream().blockingFirst().tempo;
    }

    @Test
    public void quickEditRenamesAndRetimesAndCancelReverts() throws Exception {
        start();
        addSong("Intro", 120, false);
        tapSong(0);
        // Row 0 is the only song and is already selected; tapping it opens the quick-edit sheet.
        android.app.Dialog sheet = dialog("edit_song_fragment_dialog");
        sheet.findViewById(R.id.plus_button).performClick();
        // The plus button changes the playing tempo at once, before anything is saved.
        assertEquals(121, tempo());
        sheet.findViewById(R.id.cancel_button).performClick();
        // Cancel restores the tempo the song had when the sheet opened.
        assertEquals(120, tempo());

        tapSong(0);
        sheet = dialog("edit_song_fragment_dialog");
        ((EditText) sheet.findViewById(R.id.title_edittext)).setText("Outro");
        sheet.findViewById(R.id.plus_button).performClick();
        sheet.findViewById(R.id.save_button).performClick();
        idle();
        assertEquals("Outro", title(0));
        // Save writes both the new title and the raised tempo into the list item.
        assertEquals(121, ((SongInfo) songs.getItemAtPosition(0)).getTempo());
    }

    @Test
    public void theNextSongStartsWhenTheEngineEndsOne() throws Exception {
        TempoSettings settings = MyApplication.getInstance().getSettings();
        // The tracker settings are written before start() so the facades built there read them:
        // count bars, limit to one bar, stop at the end. Each song therefore ends after one bar.
        settings.setTrackerState(Song.CountMode.BARS);
        settings.setTrackerLimitOn(true);
        settings.setTrackerLimitBars(1);
        settings.setTrackerStopAtEnd(true);
        start();
        addSong("Intro", 400, false);
        addSong("Verse", 400, false);
        tapSong(0);
        tap(R.id.autoAdvanceButton);
        dialog("autoadvance_fragment_dialog").findViewById(R.id.auto_advance_switch).performClick();
        assertTrue(activity.findViewById(R.id.autoAdvanceButton).isSelected());
        tap(R.id.playButton);
        // The engine plays in real time, so the test polls up to 500 times with 10 ms sleeps
        // (about 5 s), idling each pass so the advance posted to the main looper can land.
        for (int i = 0; i < 500 && songs.getCheckedItemPosition() != 1; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(1, songs.getCheckedItemPosition());
    }

    @Test
    public void theSongListOpensFromThePanelAndReorders() throws Exception {
        start();
        addSong("Intro", 90, false);
        addSong("Verse", 120, false);
        tap(R.id.setlistButton);
        // Robolectric records the started intent instead of launching it, so the song list screen
        // is built from that intent by hand.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongslistActivity.class.getName(), opened.getComponent().getClassName());
        SongslistActivity list = Robolectric.buildActivity(SongslistActivity.class, opened).setup().get();
        ((DragSortListView.DropListener) ReflectionHelpers.getField(list.findViewById(R.id.songlist), "mDropListener")).drop(0, 1);
        idle();
        // The reorder made in the other screen shows in the panel's list, with "Intro" now at row
        // 1.
        assertEquals("Intro", title(1));
    }

    @Test
    public void theLibraryComesBackAfterARestart() throws Exception {
        start();
        addSong("Intro", 90, false);
        // Releasing the service and clearing the app's field makes the next start() bind a fresh
        // service, so the one saved song must come back from storage.
        MyApplication.getInstance().getPlaybackService().release();
        ReflectionHelpers.setField(MyApplication.getInstance(), "playbackService", null);
        start();
        assertEquals(1, songs.getCount());
        assertEquals("Intro", title(0));
    }
}
