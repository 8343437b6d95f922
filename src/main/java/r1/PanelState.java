/*
 * Holds one snapshot of the panel: signature, per-beat accents, which display options are on, and
 * how to switch layouts.
 */
package r1;

import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.TimeSignature;

public class PanelState {
    public boolean autoTransition;
    /**
     * Given to the new Scene in applyLayout and run when that scene is entered.
     */
    public Runnable enterAction;
    public TimeSignature signature;
    /**
     * Indexed by beat; applyLayout reads entries 0 to beats-1.
     */
    public Song.BeatAccent[] accents;
    public boolean ledsVisible;
    public boolean flashSelected;
    public boolean flashEveryBeat;
    public boolean pendulumOn;
    public boolean pinned;

    public PanelState(boolean autoTransition,Runnable enterAction,
                  TimeSignature signature,Song.BeatAccent[] accents,
                  boolean ledsVisible,boolean flashSelected,boolean flashEveryBeat,boolean pendulumOn,
                  boolean pinned) {
        this.autoTransition = autoTransition;
        this.enterAction = enterAction;
        this.signature = signature;
        this.accents = accents;
        this.ledsVisible = ledsVisible;
        this.flashSelected = flashSelected;
        this.flashEveryBeat = flashEveryBeat;
        this.pendulumOn = pendulumOn;
        this.pinned = pinned;
    }

    /**
     * The with methods change this same object and return it rather than a copy, so any other
     * holder of the instance sees the change.
     */
    public PanelState withEnterAction(Runnable enterAction) {
        this.enterAction = enterAction;
        return this;
    }

    public PanelState withAutoTransition(boolean autoTransition) {
        this.autoTransition = autoTransition;
        return this;
    }

    public PanelState withAccents(Song.BeatAccent[] accents) {
        this.accents = accents;
        return this;
    }

    public PanelState withSignature(TimeSignature value) {
        this.signature = value;
        return this;
    }

}
