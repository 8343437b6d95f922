package setlist;

import android.net.Uri;
import android.util.SparseBooleanArray;

import com.synotia.MyApplication;

import app.setlist.ui2.ImportProgress;
import app.setlist.ui2.PlaybackService;
import app.setlist.ui2.SetlistsState;
import io.reactivex.rxjava3.core.Observable;

/**
 * The setlists screens' hold on the playback service: the setlists, their order, names, removal and import.
 * Lazy singleton; the check-then-create has no lock, so callers are expected to be on one thread.
 */
public class SetlistRepository {
    private static SetlistRepository instance;
    private final PlaybackService service;

    private SetlistRepository(PlaybackService service) {
        this.service = service;
    }

    public static SetlistRepository getInstance() {
        if (instance == null) {
            instance = new SetlistRepository(MyApplication.getInstance().getPlaybackService());
        }
        return instance;
    }

    public Observable<SetlistsState> getSetlistsState() {
        return service.observeSetlistsState();
    }

    /**
     * Whether the setlists are shown numbered.
     */
    public Observable<Boolean> getNumberingState() {
        return service.observeSetlistNumbering();
    }

    public void moveSetlist(int from, int to) {
        service.moveSetlist(from, to);
    }

    public void selectSetlist(int index) {
        service.selectSetlist(index);
    }

    /**
     * Renames setlist {@code index}, or adds a new setlist with this title when index is -1.
     */
    public void saveSetlist(String title, int index) {
        service.renameSetlist(title, index);
    }

    public void deleteSetlists(SparseBooleanArray checked) {
        service.removeSetlists(checked);
    }

    public void beginSelection() {
        service.disallowTrackChanges();
    }

    public void importSetlist(Uri uri) {
        service.importSetlist(uri);
    }

    public Observable<ImportProgress> getImportState() {
        return service.observeImportProgress();
    }
}
