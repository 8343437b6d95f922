package app.setlist.ui;

import android.app.Dialog;

import com.synotia.MyApplication;

import app.setlist.ui2.PlaybackService;
import io.reactivex.rxjava3.core.Observable;

/**
 * The setlist panel's and its dialogs' hold on the playback service. Lazy singleton; the check-then-create has
 * no lock, so callers are expected to be on one thread.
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

    /**
     * The panel's state, only while setlists are unlocked (the panel stays hidden until then).
     */
    public Observable<SetlistState> setlistState() {
        return service.observeImportState().switchMap(state -> state.visible ? service.observeSetlistState() : Observable.empty());
    }

    /**
     * Emits while setlists are locked, when the banner takes the panel's place.
     */
    public Observable<Boolean> adsVisibility() {
        return service.observeImportState().filter(state -> !state.visible).map(state -> true);
    }

    /**
     * Whether tapping the selected song again opens the quick editor.
     */
    public Observable<Boolean> quickEditOn() {
        return service.observeQuickEditOn();
    }

    /**
     * Whether the songs are shown numbered.
     */
    public Observable<Boolean> songNumbering() {
        return service.observeSongNumbering();
    }

    public Observable<SongSnapshot> songSnapshot() {
        return Observable.combineLatest(service.observeSongState(), service.observeSetlistState(),
                (song, list) -> new SongSnapshot(song.song, list.selectedIndex != Setlist.NO_INDEX));
    }

    /**
     * The title and tempo of the current song, now and after each change.
     */
    public Observable<SongEditState> songEditState() {
        return service.observeSongState().map(state -> new SongEditState(state.song.getTitle(), state.song.getTempo()));
    }

    public void selectSong(int index) {
        service.selectSong(index);
    }

    public void updateAdvanceOptions(boolean autoAdvance, boolean loop) {
        service.setAdvanceOptions(autoAdvance, loop);
    }

    public void saveCurrentSong(String title, boolean overwrite) {
        service.addSong(title, overwrite);
    }

    public void applyTempo(int tempo) {
        service.setTempo(tempo);
    }

    public void saveSongEdit(Dialog dialog, String title, int bpm) {
        service.saveSongEdit(title, bpm);
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void cancelSongEdit(Dialog dialog, int initialTempo) {
        service.setTempo(initialTempo);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
