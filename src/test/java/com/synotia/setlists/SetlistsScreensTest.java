/*
 * Drives the setlist screens under Robolectric: SetlistsActivity, which manages or picks setlists,
 * SongslistActivity, which shows the songs of one, and ImportSetlistActivity, which reads .slist
 * files. Before each test, setUp makes io work run inline and hands the repository and controller
 * classes to resetFacades. Tests act through menus, row clicks, long presses and dialogs. They
 * check the rows shown, the results and intents passed between screens, and the setlist state the
 * playback service publishes, idling the main looper after actions that post work to it.
 */
package com.synotia.setlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ActionMode;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.meter.MeterDialogsTest;
import app.plist.SetlistWriter;
import app.setlist.ui.Setlist;
import app.setlist.ui.SetlistRepository;
import app.setlist.ui2.SetlistPresenterTest;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.SongInfo;
import com.synotia.tempolite.R;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import player.PlaybackController;

@RunWith(RobolectricTestRunner.class)
public class SetlistsScreensTest {

    @Before
    public void setUp() throws Exception {
        // The trampoline runs io-scheduled work inline on the calling thread, so it finishes
        // before the next step.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        SetlistPresenterTest.resetFacades(setlist.SetlistRepository.class, SetlistRepository.class, PlaybackController.class);
        SetlistPresenterTest.unbindablePlayback();
        PlaybackController.getInstance().updateUpgradeState(true, false);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addASetlistThenPickIt() {
        SetlistsActivity manage = Robolectric.buildActivity(SetlistsActivity.class).setup().get();
        shadowOf(manage).clickMenuItem(R.id.action_add);
        idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("new_setlist_dialog")).getDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Gig");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListView rows = manage.findViewById(R.id.setlist);
        // The new setlist joins the one already present, at row 1.
        assertEquals(2, rows.getCount());
        assertEquals("Gig", ((Setlist) rows.getItemAtPosition(1)).getTitle());

        // Mode 0 opens the screen for picking: a row click returns the row's position as
        // setlist_position and finishes the screen.
        SetlistsActivity pick = Robolectric.buildActivity(SetlistsActivity.class, new Intent().putExtra("mode", 0)).setup().get();
        ((ListView) pick.findViewById(R.id.setlist)).performItemClick(null, 1, 1);
        assertEquals(1, shadowOf(pick).getResultIntent().getIntExtra("setlist_position", -1));
        assertTrue(pick.isFinishing());
    }

    @Test
    public void aSongPickedInTheOpenedSetlistClosesBothScreens() {
        SetlistRepository.getInstance().saveCurrentSong("Intro", false);
        SetlistRepository.getInstance().saveCurrentSong("Verse", false);
        SetlistsActivity manage = Robolectric.buildActivity(SetlistsActivity.class).setup().get();
        ((ListView) manage.findViewById(R.id.setlist)).performItemClick(null, 0, 0);
        // Clicking the first setlist starts the songs screen for a result; its intent is reused to
        // build that screen.
        Intent opened = shadowOf(manage).getNextStartedActivityForResult().intent;
        SongslistActivity songs = Robolectric.buildActivity(SongslistActivity.class, opened).setup().get();
        ListView rows = songs.findViewById(R.id.songlist);
        assertEquals(2, rows.getCount());
        rows.performItemClick(null, 0, 0);
        // Picking a song marks its index as selected in the service's setlist state.
        assertEquals(0, MyApplication.getInstance().getPlaybackService().observeSetlistState().blockingFirst().selectedIndex);
        assertEquals(Activity.RESULT_OK, shadowOf(songs).getResultCode());
        assertTrue(songs.isFinishing());
        // Handing RESULT_OK back to the setlists screen closes it too.
        shadowOf(manage).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(manage.isFinishing());
    }

    /** A long press at the row's place, held past the long-press time, then lifted. */
    private static void longPress(ListView rows, int row) {
        // Only visible rows have child views, so the adapter position becomes a child index by
        // subtracting the first visible position.
        MeterDialogsTest.press(rows.getChildAt(row - rows.getFirstVisiblePosition()), Duration.ofSeconds(1));
    }

    private void onCheckedRow(ListView rows, int row, int action) {
        // A long press opens the list's multi-choice mode with the row checked, and the action
        // then runs on that selection.
        longPress(rows, row);
        assertTrue(rows.isItemChecked(row));
        onAction(rows, action);
    }

    private void onAction(ListView rows, int action) {
        // The running action mode and its multi-choice callback are read from private AbsListView
        // fields, and the callback is called with the menu item for action, as a tap on that item
        // would.
        ActionMode mode = ReflectionHelpers.getField(rows, "mChoiceActionMode");
        AbsListView.MultiChoiceModeListener selection = ReflectionHelpers.getField(rows, "mMultiChoiceModeCallback");
        selection.onActionItemClicked(mode, mode.getMenu().findItem(action));
        idle();
    }

    @Test
    public void songsAreSortedDeletedAndMovedToAnotherSetlist() {
        // Songs are saved in the order Verse, Intro, Coda so that sorting visibly reorders them;
        // "Gig" adds a second setlist to move a song into.
        SetlistRepository.getInstance().saveCurrentSong("Verse", false);
        SetlistRepository.getInstance().saveCurrentSong("Intro", false);
        SetlistRepository.getInstance().saveCurrentSong("Coda", false);
        setlist.SetlistRepository.getInstance().saveSetlist("Gig", -1);
        SongslistActivity songs = Robolectric.buildActivity(SongslistActivity.class).setup().get();
        shadowOf(songs).clickMenuItem(R.id.action_sort);
        idle();
        ListView rows = songs.findViewById(R.id.songlist);
        assertEquals("Coda", ((SongInfo) rows.getItemAtPosition(0)).getTitle());
        // Sorted rows still show their drag handle image.
        assertNotNull(((ImageView) rows.getChildAt(0).findViewById(R.id.dragImage)).getDrawable());
        assertEquals("Intro", ((SongInfo) rows.getItemAtPosition(1)).getTitle());

        // Deleting the checked first row removes Coda and leaves two rows.
        onCheckedRow(rows, 0, R.id.action_delete);
        assertEquals(2, rows.getCount());
        assertEquals("Intro", ((SongInfo) rows.getItemAtPosition(0)).getTitle());

        onCheckedRow(rows, 0, R.id.action_move);
        Intent pick = shadowOf(songs).getNextStartedActivityForResult().intent;
        // Move asks for a target setlist by opening the picker in mode 0.
        assertEquals(0, pick.getIntExtra("mode", -1));
        // Answering with position 1 moves Intro into "Gig", the second setlist, and out of this
        // list.
        shadowOf(songs).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("setlist_position", 1));
        idle();
        assertEquals(1, rows.getCount());
        assertEquals("Intro", MyApplication.getInstance().getPlaybackService().observeSetlistsState().blockingFirst()
                .setlists.get(1).getSongs().get(0).getTitle());
    }

    @Test
    public void setlistsAreCountedRenamedReorderedAndDeletedButNotAll() {
        SetlistRepository.getInstance().saveCurrentSong("Intro", false);
        setlist.SetlistRepository.getInstance().saveSetlist("Gig", -1);
        SetlistsActivity manage = Robolectric.buildActivity(SetlistsActivity.class).setup().get();
        ListView rows = manage.findViewById(R.id.setlist);
        // The first row's count line uses the n_songs string for its one song; getView is called
        // directly, with no view to reuse.
        assertEquals(manage.getString(R.string.n_songs, 1), ((android.widget.TextView) rows.getAdapter()
                .getView(0, null, rows).findViewById(R.id.num_songs_textview)).getText().toString());

        // Edit opens the same title dialog as adding, tagged new_setlist_dialog, for row 1.
        onCheckedRow(rows, 1, R.id.action_edit);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) manage.getSupportFragmentManager().findFragmentByTag("new_setlist_dialog")).getDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Tour");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Tour", ((Setlist) rows.getItemAtPosition(1)).getTitle());

        ((com.mobeta.android.dslv.DragSortListView.DropListener) ReflectionHelpers.getField(rows, "mDropListener")).drop(1, 0);
        idle();
        assertEquals("Tour", ((Setlist) rows.getItemAtPosition(0)).getTitle());

        longPress(rows, 0);
        // With both setlists checked, delete removes nothing and a dialog is shown, so the last
        // setlist cannot be deleted.
        rows.setItemChecked(1, true);
        onAction(rows, R.id.action_delete);
        assertEquals(2, rows.getCount());
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Unchecking row 1 leaves only Tour checked, so the second delete removes Tour and leaves
        // Setlist 1.
        rows.setItemChecked(1, false);
        onAction(rows, R.id.action_delete);
        assertEquals(1, rows.getCount());
        assertEquals("Setlist 1", ((Setlist) rows.getItemAtPosition(0)).getTitle());

        // Collapse starts TempoActivity and finishes this screen.
        shadowOf(manage).clickMenuItem(R.id.action_collapse);
        assertEquals(com.synotia.main_ui.TempoActivity.class.getName(), shadowOf(manage).getNextStartedActivity().getComponent().getClassName());
        assertTrue(manage.isFinishing());
    }

    @Test
    public void deletingTheOpenSetlistClearsItsSongSelection() {
        SetlistRepository.getInstance().saveCurrentSong("Intro", false);
        setlist.SetlistRepository.getInstance().saveSetlist("Gig", -1);
        SetlistsActivity manage = Robolectric.buildActivity(SetlistsActivity.class).setup().get();
        // Deletes the row-0 setlist through its action mode; afterwards the service must report no
        // selected song.
        onCheckedRow(manage.findViewById(R.id.setlist), 0, R.id.action_delete);
        assertEquals(Setlist.NO_INDEX, MyApplication.getInstance().getPlaybackService().observeSetlistState().blockingFirst().selectedIndex);
    }

    @Test
    public void shareOffersTheSetlistFile() {
        SongslistActivity songs = Robolectric.buildActivity(SongslistActivity.class).setup().get();
        shadowOf(songs).clickMenuItem(R.id.action_share);
        idle();
        Intent chooser = shadowOf(songs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose stream extra is a URI under the app's file
        // provider authority.
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.synotia.tempolite.fileprovider", file.getAuthority());
    }

    @Test
    public void aFreeUserCannotImport() {
        ImportSetlistActivity importer = Robolectric.buildActivity(ImportSetlistActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Tour.slist"))).setup().get();
        // With no storage permission granted and no purchase broadcast sent, the importer shows
        // the failure message, and confirming it closes the screen.
        idle();
        android.app.AlertDialog result = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(importer.getString(R.string.msg_setlist_import_fail), shadowOf(result).getMessage());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(importer.isFinishing());
    }

    @Test
    public void aProUserImportsASetlistFile() {
        // Exports a setlist named Tour to the cache, so the import reads a file the app wrote
        // itself.
        Uri file = Uri.fromFile(SetlistWriter.getInstance().exportSetlistToCache(new Setlist("Tour")));
        shadowOf(MyApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // AsyncTask work runs on the calling thread, so the import completes within the step that
        // starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImportSetlistActivity importer = Robolectric.buildActivity(ImportSetlistActivity.class,
                new Intent(Intent.ACTION_VIEW, file)).setup().get();
        idle();
        // The import succeeds after the local com.synotia.purchase broadcast carrying upgrade_pro
        // true.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(importer)
                .sendBroadcast(new Intent("com.synotia.purchase").putExtra("upgrade_pro", true));
        idle();
        android.app.AlertDialog result = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(importer.getString(R.string.msg_setlist_import_success), shadowOf(result).getMessage());
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming success opens SetlistsActivity flagged as an import, and the imported setlist
        // sits after the existing one.
        Intent next = shadowOf(importer).getNextStartedActivity();
        assertEquals(SetlistsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("flag_import", false));
        assertEquals("Tour", MyApplication.getInstance().getPlaybackService().observeSetlistsState().blockingFirst()
                .setlists.get(1).getTitle());
    }

    @Test
    public void aBadFileIsRefused() throws Exception {
        java.io.File bad = new java.io.File(MyApplication.getInstance().getCacheDir(), "Bad.slist");
        // Writes plain text into a .slist file, which the import must reject.
        java.nio.file.Files.write(bad.toPath(), "not a setlist".getBytes());
        shadowOf(MyApplication.getInstance()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ImportSetlistActivity importer = Robolectric.buildActivity(ImportSetlistActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(bad))).setup().get();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(importer)
                .sendBroadcast(new Intent("com.synotia.purchase").putExtra("upgrade_pro", true));
        idle();
        android.app.AlertDialog result = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(importer.getString(R.string.msg_setlist_import_fail), shadowOf(result).getMessage());
        // The refused file adds no setlist, so only the setlist present from the start remains.
        assertEquals(1, MyApplication.getInstance().getPlaybackService().observeSetlistsState().blockingFirst().setlists.size());
    }
}
