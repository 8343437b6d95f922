package player;

import android.view.KeyEvent;

import com.synotia.MyApplication;

import app.setlist.ui2.PlaybackService;
import io.reactivex.rxjava3.core.Observable;

/**
 * The main screen's hold on the playback service: screen-on, key handling, what's new, calls, saving the song and upgrades.
 * Lazy singleton; the check-then-create has no lock, so callers are expected to be on one thread.
 */
public class PlaybackController {
    private static PlaybackController instance;
    private final PlaybackService service;

    private PlaybackController(PlaybackService service) {
        this.service = service;
    }

    public static PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController(MyApplication.getInstance().getPlaybackService());
        }
        return instance;
    }

    public Observable<Boolean> keepScreenOnStream() {
        return service.observeKeepScreenOn();
    }

    public Observable<Boolean> keyHandlingStream() {
        return service.observeKeyBindingsEnabled();
    }

    public Observable<Boolean> whatsNewStream() {
        return service.observeLegacyAudio();
    }

    public void markWhatsNewSeen() {
        service.resetLegacyAudio();
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        return service.onKeyDownEvent(keyCode, event);
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        return service.onKeyUpEvent(keyCode, event);
    }

    public void stopOnCall() {
        service.stopAll();
    }

    /**
     * Called when the main screen pauses: stores the current song (tempo, meter, accents) for the next start.
     */
    public void saveDefaultSong() {
        service.saveDefaultSong();
    }

    public void updateUpgradeState(boolean pro, boolean themes) {
        service.setPlaying(pro, themes);
    }
}
