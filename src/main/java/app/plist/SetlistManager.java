/*
 * Serves as one process-wide front over TempoSettings for the UI. Most public methods read or
 * write one stored preference, and a few convert between stored values and richer types such as
 * Song, PracticeMode and NoteValue arrays. Loading and saving setlists run on the RxJava io
 * scheduler and report back on the Android main thread, with SetlistReader doing the reading and
 * SetlistWriter the writing. The eager singleton applies preference defaults and display settings
 * while it is built, before any accessor reads settings. Beat accents are stored as a string of
 * digit ordinals, one per beat.
 */
package app.plist;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.preference.PreferenceManager;

import app.setlist.ui.Setlist;

import com.synotia.MyApplication;
import com.synotia.playback.v2.AudioEngine.NoteValue;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.settings.TempoSettings;
import com.synotia.tempolite.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import metronome.MetronomeUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class SetlistManager
{
    /**
     * Receives the result of fetchSetlists on the main thread: onLoaded with the parsed list, or
     * onError when the load pipeline signals an error.
     */
    public interface SetlistCallback
    {
        void onLoaded(List<Setlist> setlists);

        void onError();
    }


    /**
     * Set once by initialize during construction and shared by every accessor below.
     */
    private TempoSettings settings;

    /**
     * Created eagerly when the class loads, so MyApplication.getAppContext() must already return a
     * context the first time this class is touched.
     */
    private static final SetlistManager instance = new SetlistManager();

    private SetlistManager()
    {
        initialize();
    }

    /**
     * Must run before settings is read. With readAgain false, the defaults from R.xml.prefs are
     * written into the TempoPreferences file only if they have not been applied before, so
     * existing user values stay. The stored theme and module opacity are then applied to the
     * display.
     */
    private void initialize()
    {
        Context ctx = MyApplication.getAppContext();

        //  Init settings at first use
        PreferenceManager.setDefaultValues(ctx, "TempoPreferences", Context.MODE_PRIVATE, R.xml.prefs, false);
        settings = TempoSettings.getInstance(ctx);
        MetronomeUtils.applyDisplaySettings(ctx, settings.getTheme(), settings.isModuleOpacity());
    }

    /**
     * Run as the callable of fetchSetlists on the io scheduler; a null from readSetlists turns
     * into an error there.
     */
    private List<Setlist> loadSetlists()
    {
        return readSetlists();
    }

    private static void deliverResult(SetlistCallback callback, List<Setlist> result)
    {
        callback.onLoaded(result);
    }

    /**
     * The throwable is dropped, so callers only learn that loading failed, not why.
     */
    private static void deliverError(SetlistCallback callback, Throwable e)
    {
        callback.onError();
    }

    /**
     * Runs on the io scheduler from persistSetlists and returns the writer's success flag.
     */
    private static Boolean saveSetlists(List<Setlist> setlists)
    {
        return SetlistWriter.getInstance().saveSetlistsToFile(setlists);
    }

    private static void onSaved(Boolean result)
    {
        boolean success = result;
    }

    /**
     * Returns the parsed setlists, an empty list when no file exists, or null when parsing throws
     * a RuntimeException.
     */
    private List<Setlist> readSetlists()
    {
        List<Setlist> setlists = new ArrayList<>();
        try {
            SetlistReader setlistReader = new SetlistReader();
            setlists = setlistReader.parseSetlistFile();

        } catch (FileNotFoundException e) {
            int firstLaunch = getFirstLaunch();
            // Zero or a negative value from getFirstLaunch is taken to mean nothing was stored yet,
            // so the missing file is expected.
            boolean isFreshInstall = (firstLaunch <= 0);
            boolean saveToExternal = isSaveToExternal();
            boolean saveToPrivate = isSaveToPrivate();
            // A missing file is reported only after an earlier launch and after a save has set one
            // of the location flags. For example, a stored firstLaunch of 0 skips the report
            // whatever the flags are. The custom keys record the mount state and which locations
            // were used.
            if (!isFreshInstall && (saveToExternal || saveToPrivate)) {
                FirebaseCrashlytics.getInstance().setCustomKey("isSDMounted", SetlistWriter.isExternalMounted());
                FirebaseCrashlytics.getInstance().setCustomKey("saveFileExternal", saveToExternal);
                FirebaseCrashlytics.getInstance().setCustomKey("saveFilePrivate", saveToPrivate);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        return setlists;
    }


    /**
     * Converts the stored digit string to an array of beat accents or the other way around,
     * convenience wrapper to save/restore beat states
     */
    private Song.BeatAccent[] decodeBeatStates(int beatCount)
    {
        Song.BeatAccent[] beatStates = null;
        String encodedStates = settings.getLedStates();

        // An empty stored string gives null rather than an array. Otherwise the array always has
        // beatCount entries, and positions past the string's end are padded with ordinal 0.
        if (encodedStates.length() > 0) {
            beatStates = new Song.BeatAccent[beatCount];
            for (int i = 0; i < beatCount; i++) {
                char c = (i < encodedStates.length()) ? encodedStates.charAt(i) : '0';
                // Each character's digit value indexes BeatAccent.values(). For example, stored
                // "201" with beatCount 4 gives ordinals 2, 0, 1, 0. A digit beyond the enum's
                // range throws ArrayIndexOutOfBoundsException.
                int value = (int)c - '0';  //  decimal ascii value
                beatStates[i] = Song.BeatAccent.values()[value];  //  convert digit to beat state
            }
        }

        return beatStates;
    }

    /**
     * Inverse of decodeBeatStates: each accent's ordinal is appended as decimal text. The round
     * trip holds only while every ordinal is a single digit.
     */
    private void saveBeatStates(Song.BeatAccent[] beatStates)
    {
        StringBuilder sb = new StringBuilder();
        for (Song.BeatAccent beat : beatStates) {
            sb.append(beat.ordinal());
        }
        String encodedBeatStates = sb.toString();
        settings.setLedStates(encodedBeatStates);
    }



    public static SetlistManager getInstance()
    {
        return instance;
    }

    public boolean isTrackerStartFromOne()
    {
        return settings.isTrackerStartFromOne();
    }

    /**
     * The stored value is a PracticeMode ordinal and defaults to SETLIST; a stored value outside
     * the enum range throws.
     */
    public MetronomeUtils.PracticeMode getMode()
    {
        int defaultValue = MetronomeUtils.PracticeMode.SETLIST.ordinal();
        int mode = settings.getUiMode(defaultValue);

        return MetronomeUtils.PracticeMode.values()[mode];
    }

    public int getVersion() {
        return settings.getVersion();
    }

    public float getVolumeLevel()
    {
        return settings.getVolumeLevel();
    }

    /**
     * Loads on the io scheduler and calls back on the main thread. RxJava 3 signals a
     * NullPointerException when fromCallable returns null, so a null from readSetlists reaches the
     * callback as onError. The Disposable is not kept, so a started load cannot be cancelled.
     */
    @SuppressLint("CheckResult")
    public void fetchSetlists(SetlistCallback callback)
    {
        io.reactivex.rxjava3.core.Observable.fromCallable(this::loadSetlists)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        result -> deliverResult(callback, result),
                        e -> deliverError(callback, e)
                );
    }

    /**
     * Stored under the settings' log-flag-one key, which isSaveToExternal and readSetlists read
     * back; SetlistWriter sets it after opening the external file.
     */
    public void setSaveToExternal(boolean isEnabled)
    {
        settings.setLogFlagOne(isEnabled);
    }

    /**
     * Stored under the log-flag-two key; SetlistWriter sets it after opening the private file.
     */
    public void setSaveToPrivate(boolean isEnabled)
    {
        settings.setLogFlagTwo(isEnabled);
    }

    public int getCountIn()
    {
        return settings.getSetlistIndex();
    }

    /**
     * Builds a Song with an empty title from the stored default-song preferences. These are the
     * keys that saveDefaultSong, saveAutomatorFields and saveTrackerFields write.
     */
    public Song buildSong()
    {
        int tempo = settings.getTempo();
        TimeSignature ts = new TimeSignature(
                settings.getNumBeats(),
                settings.getBeatValue(),
                settings.getTripletScheme()
        );

        int subdivision = settings.getBeatCode();
        // Sized by the stored beat count, so the accent array matches the time signature's beats;
        // it is null when no accents were saved.
        Song.BeatAccent[] beatAccents = decodeBeatStates(settings.getNumBeats());
        boolean trackerLimitOn = settings.isTrackerLimitOn();
        int trackerLimitBars = settings.getTrackerLimitBars();
        int trackerLimitSeconds = settings.getTrackerLimitSeconds();
        Song.CountMode trackerState = settings.getTrackerState();  //  Tracker mode
        boolean trackerStopAtEnd = settings.isTrackerStopAtEnd();
        boolean trackerResetAtEnd = settings.isTrackerResetAtEnd();
        int muted = settings.getCoachMuted();
        int unmuted = settings.getCoachUnmuted();
        int autoStep = settings.getAutoStep();
        int autoPeriodBars = settings.getAutoPeriodBars();
        int autoPeriodSecs = settings.getAutoPeriodSecs();
        Song.CountMode autoState = settings.getAutoState();

        // Argument order matches the Song constructor, so keep each read paired with its slot.
        Song song = new Song("", tempo, ts, subdivision, beatAccents, autoState, autoStep,
                autoPeriodBars, autoPeriodSecs, muted, unmuted, trackerState, trackerLimitOn, trackerLimitBars,
                trackerLimitSeconds, trackerStopAtEnd, trackerResetAtEnd);

        return song;
    }

    /**
     * Saves on the io scheduler and passes the Boolean to onSaved on the main thread, so callers
     * get no success or failure result from this method.
     */
    @SuppressLint("CheckResult")
    public void persistSetlists(List<Setlist> setlists)
    {
        io.reactivex.rxjava3.core.Observable.fromCallable(() -> saveSetlists(setlists))
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> onSaved(result));
    }

    public void setAudioBufferSize(int audioBufferSize)
    {
        settings.setAudioBufferSize(audioBufferSize);
    }

    /**
     * Writes the automator and mute values back to the keys buildSong reads, so a later buildSong
     * reproduces them.
     */
    public void saveAutomatorFields(Song song)
    {
        settings.setAutoState(song.getAutomatorMode());
        settings.setAutoPeriodBars(song.getBarCount());
        settings.setAutoPeriodSecs(song.getTimeCount());
        settings.setAutoStep(song.getTempoStep());
        settings.setCoachMuted(song.getMutedBars());
        settings.setCoachUnmuted(song.getUnmutedBars());
    }

    /**
     * Persists the tempo, accents, time signature and subdivision that buildSong later reads back.
     */
    public void saveDefaultSong(Song song, List<String> presetMeters)
    {
        settings.setTempo(song.getTempo());
        saveBeatStates(song.getAccents());
        settings.setNumBeats(song.getTimeSignature().getBeats());
        settings.setBeatValue(song.getTimeSignature().getBeatUnit());
        settings.setTripletScheme(song.getTimeSignature().getGrouping());
        settings.setBeatCode(song.getSubdivision());

        // presetMeters must hold at least one element and its first entry must be a decimal int, else this
        // throws.
        String whichString = presetMeters.get(0);
        int which = Integer.parseInt(whichString);
        settings.setPresetMeterSelection(which);

        settings.setPresetMeters(presetMeters, 1);
    }

    public void setFullscreenFlash(boolean fullscreenFlash)
    {
        settings.setFullscreenFlash(fullscreenFlash);
    }
    public void setLeds(boolean leds)
    {
        settings.setLeds(leds);
    }

    public void setPendulumDisplayed(boolean pendulumDisplayed)
    {
        settings.setPendulumDisplayed(pendulumDisplayed);
    }

    public void setSetlistIndex(int setlistIndex)
    {
        settings.setSetlistIndex(setlistIndex);
    }

    /**
     * Writes the tracker values back to the keys buildSong reads for its tracker arguments.
     */
    public void saveTrackerFields(Song song)
    {
        settings.setTrackerLimitOn(song.isTrackerLimitOn());
        settings.setTrackerLimitBars(song.getBarsLimit());
        settings.setTrackerLimitSeconds(song.getSecondsLimit());
        settings.setTrackerState(song.getTrackerMode());
        settings.setTrackerStopAtEnd(song.isTrackerStopAtEnd());
        settings.setTrackerResetAtEnd(song.isTrackerResetAtEnd());
    }

    public void setTrackerStartFromOne(boolean value)
    {
        settings.setTrackerStartFromOne(value);
    }

    public void setVersion(int version)
    {
        settings.setVersion(version);
    }

    public void setFirstLaunch(int firstLaunch)
    {
        settings.setFirstLaunch(firstLaunch);
    }

    public void setMutedBars(int muted)
    {
        settings.setTheme(muted);
    }

    /**
     * The stored value is a comma-separated list of five integers read in the order enabled, up,
     * left, down, right; null or empty returns the fixed default array. For example, "1,4,5,6,7"
     * gives {1,4,5,6,7}. Fewer than five fields throws ArrayIndexOutOfBoundsException, and a
     * non-numeric field throws NumberFormatException.
     */
    public int[] getAirturnSettings()
    {
        int[] dftOrder = new int[]{0, 0, 1, 2, 3};

        String intsCSV = settings.getAirturnSettings();
        if (intsCSV == null || intsCSV.length() == 0) {
            return dftOrder;
        }
        String[] strInts = intsCSV.split(",");
        int enabled = Integer.parseInt(strInts[0]);
        int up = Integer.parseInt(strInts[1]);
        int left = Integer.parseInt(strInts[2]);
        int down = Integer.parseInt(strInts[3]);
        int right = Integer.parseInt(strInts[4]);
        int[] ints = new int[]{enabled, up, left, down, right};

        return ints;
    }

    /**
     * Stores the ordinal, which getMode indexes back into PracticeMode.values(), so reordering the
     * enum changes what stored values mean.
     */
    public void setMode(MetronomeUtils.PracticeMode mode)
    {
        settings.setUiMode(mode.ordinal());
    }

    public boolean isAutostopActive()
    {
        return settings.isAutostopActive();
    }

    public boolean isFlashBeat()
    {
        return settings.isFlashBeat();
    }

    public boolean isFullscreenFlash()
    {
        return settings.isFullscreenFlash();
    }

    public boolean isLeds()
    {
        return settings.isLeds();
    }

    public boolean isPendulumDisplayed()
    {
        return settings.isPendulumDisplayed();
    }

    public int getFirstLaunch()
    {
        return settings.getFirstLaunch();
    }

    public boolean isUnmuted()
    {
        return settings.isModuleOpacity();
    }

    public boolean isMuted()
    {
        return settings.isMuted();
    }

    /**
     * The stored value holds three NoteValue ordinals separated by commas, mapped in order to
     * beat, main and sub. For example, "2,0,1" gives values()[2], values()[0], values()[1]. An
     * empty string gives Half, Quarter, DottedQuarter.
     */
    public NoteValue[] getNoteValues()
    {
        String valuesCSV = settings.getBpmBeatValue();

        if (valuesCSV.length() > 0) {
            String[] noteIndexes = valuesCSV.split(",");
            NoteValue beat = NoteValue.values()[Integer.parseInt(noteIndexes[0])];
            NoteValue main = NoteValue.values()[Integer.parseInt(noteIndexes[1])];
            NoteValue sub = NoteValue.values()[Integer.parseInt(noteIndexes[2])];
            NoteValue[] noteValues = new NoteValue[]{beat, main, sub};
            return noteValues;
        }
        else {
            NoteValue[] dftNotes =
                    new NoteValue[]{NoteValue.Half, NoteValue.Quarter, NoteValue.DottedQuarter};
            return dftNotes;
        }
    }

    public int getPresetMeterSelection()
    {
        return settings.getPresetMeterSelection();
    }

    public String[] getPresetMeters()
    {
        return settings.getPresetMeters();
    }

    public boolean isQuickEditOn()
    {
        return settings.isQuickEditOn();
    }

    /**
     * Reads the flag set through setSaveToExternal; readSetlists uses it to decide whether a
     * missing file is worth reporting.
     */
    public boolean isSaveToExternal()
    {
        return settings.isLogFlagOne();
    }

    public boolean isSaveToPrivate()
    {
        return settings.isLogFlagTwo();
    }

    public boolean isScreenOn()
    {
        return settings.isScreenOn();
    }

    public boolean isSetlistNumbering()
    {
        return settings.isSetlistNumbering();
    }

    public boolean isSongNumbering()
    {
        return settings.isSongNumbering();
    }

    public int getSoundSet()
    {
        return settings.getSoundSet();
    }

    public int getTempo()
    {
        return settings.getTheme();
    }
}
