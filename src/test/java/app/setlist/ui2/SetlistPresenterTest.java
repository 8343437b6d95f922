/*
 * Checks the singleton facades against TempoSettings without any UI. Stored settings appear on
 * their state streams at once, and changes are written back. A song-end signal on the playback
 * relay advances the selected setlist song. setUp resets the facades and makes the playback
 * service unbindable; tearDown releases the service. The static helpers resetFacades and
 * unbindablePlayback are shared with other tests.
 */
package app.setlist.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import app.meter.MeterRepository;
import app.setlist.ui.SetlistRepository;
import app.setlist.ui.SetlistState;
import app.ui.ModeRepository;

import com.synotia.MyApplication;
import com.synotia.playback.v2.PlaybackRelays;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.settings.TempoSettings;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import metronome.MetronomeUtils;
import player.PlaybackController;
import r1.PlaybackManager;
import tempo.control.TempoModel;

@RunWith(RobolectricTestRunner.class)
public class SetlistPresenterTest {

    private TempoSettings settings;

    /** The facades keep the service they were first built with; each test starts with none. */
    public static void resetFacades(Class<?>... facades) throws Exception {
        // Each class must declare a static field named "instance", or getDeclaredField throws
        // NoSuchFieldException. The receiver passed to set is null because the field is static.
        for (Class<?> facade : facades) {
            java.lang.reflect.Field instance = facade.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Robolectric would connect the audio service with a null binder; without a binding nothing plays. */
    public static void unbindablePlayback() {
        MyApplication app = MyApplication.getInstance();
        // Without this, Robolectric would bind the service with a null binder; declaring it
        // unbindable makes the bind fail instead.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, com.synotia.playback.v2.PlaybackService.class));
    }

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // The facades are reset before settings are read, so each test builds them anew against
        // the unbindable service.
        resetFacades(PlaybackController.class, PlaybackManager.class, TempoModel.class, SetlistRepository.class,
                MeterRepository.class, ModeRepository.class);
        settings = MyApplication.getInstance().getSettings();
        unbindablePlayback();
    }

    @After
    public void tearDown() {
        // Releases the playback service after each test so the next test does not reuse it.
        MyApplication.getInstance().getPlaybackService().release();
    }

    private int shownTempo() {
        // blockingFirst returns the value the stream holds now, which is the state the screen
        // would show.
        return TempoModel.getInstance().getStateStream().blockingFirst().tempo;
    }

    private SetlistState panel() {
        return SetlistRepository.getInstance().setlistState().blockingFirst();
    }

    @Test
    public void storedSettingsComeOutAtOnce() {
        settings.setTempo(96);
        settings.setLeds(false);
        // The tempo and LED values set on the settings just above are reflected by the facades
        // with no rebuild.
        assertEquals(96, shownTempo());
        assertFalse(PlaybackManager.getInstance().stateStream().blockingFirst().ledsVisible);
    }

    @Test
    public void savedSongsAreSelectedAndTheSongEndAdvances() {
        // Sets the upgrade state and delivers the main-looper work it posts before any song is
        // saved.
        PlaybackController.getInstance().updateUpgradeState(true, false);
        shadowOf(Looper.getMainLooper()).idle();
        SetlistRepository setlist = SetlistRepository.getInstance();
        TempoModel.getInstance().setTempo(90);
        setlist.saveCurrentSong("Intro", false);
        TempoModel.getInstance().setTempo(120);
        setlist.saveCurrentSong("Verse", false);
        // The most recently saved song becomes the selection.
        assertEquals(1, panel().selectedIndex);

        setlist.selectSong(0);
        assertEquals(90, shownTempo());
        setlist.updateAdvanceOptions(true, false);
        // With the advance options set just above, emitting 1 on stopReasonRelay moves the
        // selection to the next song and loads its 120 BPM tempo.
        PlaybackRelays.stopReasonRelay.emit(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, panel().selectedIndex);
        assertEquals(120, shownTempo());
    }

    @Test
    public void ledToggleIsStored() {
        boolean before = settings.isLeds();
        PlaybackManager.getInstance().toggleDisplayOption(1);
        // Toggling display option 1 flips the LED flag both on the state stream and in the stored
        // settings.
        assertEquals(!before, PlaybackManager.getInstance().stateStream().blockingFirst().ledsVisible);
        assertEquals(!before, settings.isLeds());
    }

    @Test
    public void meterIsShownAndStoredWhenTheScreenPauses() {
        MeterRepository.getInstance().setTimeSignature(new TimeSignature(3, 4));
        // The new meter shows on the model at once.
        assertEquals(new TimeSignature(3, 4), TempoModel.getInstance().getStateStream().blockingFirst().timeSignature);
        PlaybackController.getInstance().saveDefaultSong();
        // saveDefaultSong writes the meter to settings, where it reads back as 3 beats.
        assertEquals(3, settings.getNumBeats());
    }

    @Test
    public void practiceModeIsStored() {
        ModeRepository.getInstance().setMode(MetronomeUtils.PracticeMode.GIG);
        // The mode is stored as its ordinal; -1 is the default passed to getUiMode for when no
        // mode is stored.
        assertEquals(MetronomeUtils.PracticeMode.GIG.ordinal(), settings.getUiMode(-1));
    }
}
