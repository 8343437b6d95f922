package r1;

import com.synotia.MyApplication;

import app.setlist.ui2.PlaybackService;
import io.reactivex.rxjava3.core.Observable;

public class PlaybackManager {
    private final PlaybackService player;

    private static PlaybackManager instance;
    private PlaybackManager(PlaybackService player) {
        this.player = player;
    }

    /**
     * Builds the one instance on first call from the application's playback service and returns
     * that instance afterwards.
     */
    public static PlaybackManager getInstance() {
        if ( instance == null ) {
            PlaybackService player = MyApplication.getInstance().getPlaybackService();
            instance = new PlaybackManager(player);
        }
        return instance;
    }

    /**
     * Passes through the service's panel-state stream, which LedPanelController subscribes to.
     */
    public Observable<PanelState> stateStream() {
        return player.observePanelState();
    }

    public void toggleAccent(int beat) {
        player.toggleAccent(beat);
    }

    /**
     * Codes match the keys in LedPanelController's toggle map: 0 flash, 1 LEDs, 2 pendulum. Any
     * other code does nothing.
     */
    public void toggleDisplayOption(int option) {
        switch (option) {
            case 1:
                player.toggleLeds();
                break;
            case 0:
                player.toggleFullscreenFlash();
                break;
            case 2:
                player.togglePendulum();
                break;
        }
    }
}
