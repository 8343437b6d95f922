package r1;

import com.synotia.MyApplication;

import app.setlist.ui2.PlaybackService;
import z6.b_2;

/**
 * Lazy singleton around the playback service. Its check-then-create has no lock, so callers are
 * expected to be on one thread.
 */
public class PlaybackManager {
    private final PlaybackService player;

    private static PlaybackManager instance;
    private PlaybackManager(PlaybackService player) {
        this.player = player;
    }

    public static PlaybackManager getInstance() {
        if ( instance == null ) {
            // The service is read once, when the instance is first built, and kept afterwards.
            PlaybackService player = MyApplication.getInstance().getPlaybackService();
            instance = new PlaybackManager(player);
        }
        return instance;
    }

    public b_2<PanelState> stateStream() {
        return player.panelStateStream();
    }

    public void seekTo(int beat) {
        player.seekToBeat(beat);
    }

    /**
     * Codes 0, 1 and 2 match the toggle keys in LedPanelController; any other value is ignored.
     */
    public void sendTransport(int type) {
        switch (type) {
            case 1:
                player.toggleLeds();
                break;
            case 0:
                player.toggleFlash();
                break;
            case 2:
                player.togglePendulum();
                break;
        }
    }
}
