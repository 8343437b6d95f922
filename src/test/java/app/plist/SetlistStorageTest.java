/*
 * Checks that setlists and the current song survive a round trip through three stores: the library
 * file, a single-setlist export and the settings. Each test calls SetlistManager or SetlistWriter
 * directly and then flushes main-looper work with idle(). Results come either from return values
 * or from the callback, which appends each fetch result to a shared list in call order. setUp runs
 * RxJava io work on the calling thread, reports external storage as mounted and deletes the
 * library file, so each test starts with no saved setlists.
 */
package app.plist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import app.setlist.ui.Setlist;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.settings.TempoSettings;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetlistStorageTest {

    /**
     * Holds one entry per fetch in arrival order: the List<Setlist> passed to onLoaded, or the
     * string "error" from onError. Index 0 is therefore the first fetch in a test and index 1 the
     * second.
     */
    private final List<Object> loaded = new ArrayList<>();
    private final SetlistManager.SetlistCallback callback = new SetlistManager.SetlistCallback() {
        public void onLoaded(List<Setlist> setlists) {
            loaded.add(setlists);
        }

        public void onError() {
            loaded.add("error");
        }
    };

    @Before
    public void setUp() {
        // The trampoline scheduler runs work scheduled on Schedulers.io() synchronously on the
        // calling thread, so after a call only main-looper posts remain, and idle() delivers
        // those.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The library file lives in SetlistWriter's external dir, so external storage must report
        // as mounted in the Robolectric environment.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The result of delete() is ignored because the file may be absent; removing it gives the
        // missing-file test its empty starting state.
        new File(SetlistWriter.getExternalDir(MyApplication.getAppContext()), "Setlists_Tempo.fzt").delete();
    }

    /**
     * Builds a song with the given title and one fixed set of other values: tempo 97, a 7/8 meter
     * grouped 2+3+2, and seven accents, one for each beat of the 7/8.
     */
    private static Song song(String title) {
        return new Song(title, 97, TimeSignature.parse("7/8(2+3+2)"), 2,
                new Song.BeatAccent[]{Song.BeatAccent.ACCENT, Song.BeatAccent.SILENT, Song.BeatAccent.ACCENT_2,
                        Song.BeatAccent.NO_ACCENT, Song.BeatAccent.SILENT, Song.BeatAccent.ACCENT, Song.BeatAccent.NO_ACCENT},
                Song.CountMode.TIME, -3, 6, 45, 2, 5, Song.CountMode.BARS, true, 12, 90, true, true);
    }

    /**
     * Compares two songs getter by getter, with accents checked through assertArrayEquals because
     * they are an array. A field not listed here goes unchecked by every test that relies on this
     * helper.
     */
    private static void assertSameSong(SongInfo expected, SongInfo actual) {
        assertEquals(expected.getTitle(), actual.getTitle());
        assertEquals(expected.getTempo(), actual.getTempo());
        assertEquals(expected.getTimeSignature(), actual.getTimeSignature());
        assertEquals(expected.getSubdivision(), actual.getSubdivision());
        assertArrayEquals(expected.getAccents(), actual.getAccents());
        assertEquals(expected.getAutomatorMode(), actual.getAutomatorMode());
        assertEquals(expected.getTempoStep(), actual.getTempoStep());
        assertEquals(expected.getBarCount(), actual.getBarCount());
        assertEquals(expected.getTimeCount(), actual.getTimeCount());
        assertEquals(expected.getMutedBars(), actual.getMutedBars());
        assertEquals(expected.getUnmutedBars(), actual.getUnmutedBars());
        assertEquals(expected.getTrackerMode(), actual.getTrackerMode());
        assertEquals(expected.isTrackerLimitOn(), actual.isTrackerLimitOn());
        assertEquals(expected.getBarsLimit(), actual.getBarsLimit());
        assertEquals(expected.getSecondsLimit(), actual.getSecondsLimit());
        assertEquals(expected.isTrackerStopAtEnd(), actual.isTrackerStopAtEnd());
        assertEquals(expected.isTrackerResetAtEnd(), actual.isTrackerResetAtEnd());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void savedLibraryLoadsBack() {
        Setlist gig = new Setlist("Gig");
        gig.getSongs().add(song("Opener"));
        gig.getSongs().add(song("Encore"));
        gig.setLoop(true);
        Setlist empty = new Setlist("Empty");
        empty.setAutoAdvance(true);

        // Saves two setlists: one with two songs and looping, and one with no songs and
        // auto-advance, so both flags and an empty song list are written.
        SetlistManager.getInstance().persistSetlists(Arrays.asList(gig, empty));
        shadowOf(Looper.getMainLooper()).idle();
        // Saving is expected to set this settings flag as a side effect, so the flag is checked
        // before the fetch.
        assertTrue(TempoSettings.getInstance(MyApplication.getAppContext()).isLogFlagOne());
        SetlistManager.getInstance().fetchSetlists(callback);
        shadowOf(Looper.getMainLooper()).idle();

        // The first entry is a list only if onLoaded ran; had onError fired, this cast would fail
        // on the "error" string.
        List<Setlist> back = (List<Setlist>) loaded.get(0);
        assertEquals(2, back.size());
        assertEquals("Gig", back.get(0).getTitle());
        assertTrue(back.get(0).isLoop());
        assertTrue(back.get(1).isAutoAdvance());
        assertEquals(0, back.get(1).getSongCount());
        // Compares the second song of the first setlist, which also shows that song order is kept
        // across the save.
        assertSameSong(gig.getSongs().get(1), back.get(0).getSongs().get(1));
    }

    @Test
    public void missingFileGivesNoSetlistsAndGarbageAnError() throws Exception {
        SetlistManager.getInstance().fetchSetlists(callback);
        shadowOf(Looper.getMainLooper()).idle();
        // A missing library file loads as an empty list, not as an error.
        assertEquals(new ArrayList<>(), loaded.get(0));

        File file = new File(SetlistWriter.getExternalDir(MyApplication.getAppContext()), "Setlists_Tempo.fzt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // These bytes cannot be parsed as a plist, so the second fetch reports onError and its
            // marker lands at index 1.
            out.write("not a plist".getBytes());
        }
        SetlistManager.getInstance().fetchSetlists(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("error", loaded.get(1));
    }

    @Test
    public void exportedSetlistImportsBack() throws Exception {
        Setlist set = new Setlist("My Set!");
        set.getSongs().add(song("One"));
        File exported = SetlistWriter.getInstance().exportSetlistToCache(set);
        // The file name comes from the title: in "My Set!" the space and the "!" each become "_",
        // and ".slist" is appended, giving "My_Set_.slist".
        assertEquals("My_Set_.slist", exported.getName());

        List<Setlist> imported = SetlistWriter.getInstance().importSetlist(MyApplication.getAppContext(), Uri.fromFile(exported));
        assertEquals("My Set!", imported.get(0).getTitle());
        assertSameSong(set.getSongs().get(0), imported.get(0).getSongs().get(0));

        File text = new File(MyApplication.getAppContext().getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("hello".getBytes());
        }
        // A file that is not a setlist makes the import return null rather than an empty list.
        assertNull(SetlistWriter.getInstance().importSetlist(MyApplication.getAppContext(), Uri.fromFile(text)));
    }

    @Test
    public void aFailedWriteOrExportIsNoSuccess() throws Exception {
        File cache = MyApplication.getAppContext().getCacheDir();
        // On Linux, /dev/full fails every write with "no space left on device". Pre-placing a link
        // at the path that the export of a setlist titled "Full" writes to makes that export fail,
        // so it returns null.
        Files.createSymbolicLink(new File(cache, "Full.slist").toPath(), Paths.get("/dev/full"));
        assertNull(SetlistWriter.getInstance().exportSetlistToCache(new Setlist("Full")));
        File library = new File(SetlistWriter.getExternalDir(MyApplication.getAppContext()), "Setlists_Tempo.fzt");
        // The same link trick on the library file makes saveSetlistsToFile return false.
        Files.createSymbolicLink(library.toPath(), Paths.get("/dev/full"));
        assertFalse(SetlistWriter.getInstance().saveSetlistsToFile(Arrays.asList(new Setlist("Full"))));
        // A setlist with a null title also exports as null.
        assertNull(SetlistWriter.getInstance().exportSetlistToCache(new Setlist(null)));
    }

    @Test
    public void currentSongIsKeptInTheSettings() {
        Song current = song("");
        SetlistManager manager = SetlistManager.getInstance();
        // The assertions below show how this list is read: its first entry "2" comes back as the
        // preset selection, and the remaining entries come back as the preset meters.
        manager.saveDefaultSong(current, Arrays.asList("2", "5/4", "7/8"));
        manager.saveAutomatorFields(current);
        manager.saveTrackerFields(current);

        // buildSong reassembles one song from the three separate saves, so every field must
        // round-trip through the settings.
        assertSameSong(current, manager.buildSong());
        assertEquals(2, manager.getPresetMeterSelection());
        assertArrayEquals(new String[]{"5/4", "7/8"}, manager.getPresetMeters());
    }
}
