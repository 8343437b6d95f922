/*
 * Serializes setlists into plist-style XML and writes it either as the app's main setlist file or
 * as a one-setlist export in the cache directory. Each setlist becomes a dict of key/value pairs
 * whose songs array holds one dict per song, and booleans are written as empty true or false
 * elements. The whole document is built in a StringWriter before any file is opened, so a
 * serialization failure does not touch the existing file. Saving picks external storage when
 * mounted, otherwise private storage, the same choice SetlistReader uses, and records the location
 * in SetlistManager's settings.
 */
package app.plist;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Xml;

import app.setlist.ui.Setlist;

import com.synotia.MyApplication;
import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public class SetlistWriter
{
    /**
     * Created on the first getInstance call.
     */
    private static SetlistWriter instance = null;

    /**
     * Wraps every setlist in one top-level array. Any serializer exception is logged and gives
     * false, so saveSetlistsToFile returns before a file is opened.
     */
    private boolean writeSetlists(XmlSerializer serializer, List<Setlist> setlists)
    {
        try {
            serializer.startTag("", "plist");
            serializer.attribute("", "version", "1.0");
            serializer.startTag("", "array");

            for (Setlist setlist : setlists) {
                writeSetlist(setlist, serializer);
            }

            serializer.endTag("", "array");
            serializer.endTag("", "plist");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        return true;
    }

    /**
     * Writes one setlist dict with title, loop and autoAdvance, then a songs array that stays
     * empty when the song list is null or empty.
     */
    private void writeSetlist(Setlist setlist, XmlSerializer serializer) throws IOException
    {
        serializer.startTag("", "dict");

        serializer.startTag("", "key");
        serializer.text("title");
        serializer.endTag("", "key");

        serializer.startTag("", "string");
        serializer.text(setlist.getTitle());
        serializer.endTag("", "string");

        //  Loop
        serializer.startTag("", "key");
        serializer.text("loop");
        serializer.endTag("", "key");

        // The boolean value becomes the element name. For example, isLoop() true yields an empty
        // true element right after the loop key.
        String booleanTag = String.valueOf(setlist.isLoop());
        serializer.startTag("", booleanTag);
        serializer.endTag("", booleanTag);

        //  AutoAdvance
        serializer.startTag("", "key");
        serializer.text("autoAdvance");
        serializer.endTag("", "key");

        booleanTag = String.valueOf(setlist.isAutoAdvance());
        serializer.startTag("", booleanTag);
        serializer.endTag("", booleanTag);

        // <array> -------
        serializer.startTag("", "key");
        serializer.text("songs");
        serializer.endTag("", "key");
        serializer.startTag("", "array");

        List<SongInfo> songs = setlist.getSongs();
        if (songs != null && songs.size() > 0) {
            for (SongInfo song : songs) {
                writeSong(song, serializer);
            }
        }

        serializer.endTag("", "array");
        // </array>

        serializer.endTag("", "dict");
    }

    /**
     * Emits one song dict as alternating key and value elements. Integers are written as decimal
     * text and enums as ordinals, so reading them back depends on the enum declaration order
     * staying the same.
     */
    private void writeSong(SongInfo song, XmlSerializer serializer) throws IOException
    {
        serializer.startTag("", "dict");

        serializer.startTag("", "key");
        serializer.text("title");
        serializer.endTag("", "key");

        serializer.startTag("", "string");
        serializer.text(song.getTitle());
        serializer.endTag("", "string");

        serializer.startTag("", "key");
        serializer.text("tempo");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        serializer.text("" + song.getTempo());
        serializer.endTag("", "integer");

        serializer.startTag("", "key");
        serializer.text("meterCode");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        int meterCode = song.getMeterCode();
        serializer.text("" + meterCode);
        serializer.endTag("", "integer");

        serializer.startTag("", "key");
        serializer.text("beatCode");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        int beatCode = song.getSubdivision();
        serializer.text("" + beatCode);
        serializer.endTag("", "integer");

        serializer.startTag("", "key");
        serializer.text("numBeats");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        int numBeats = song.getTimeSignature().getBeats();
        serializer.text("" + numBeats);
        serializer.endTag("", "integer");

        serializer.startTag("", "key");
        serializer.text("numSubBeats");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        // The subdivision pattern is read here for its length and reused for the subBeatStates
        // array, so numSubBeats always equals that array's entry count.
        int[] beatStates = song.getSubdivisionPattern();

        int numSubbeats = beatStates.length;
        serializer.text("" + numSubbeats);
        serializer.endTag("", "integer");

        serializer.startTag("", "key");
        serializer.text("barTotal");
        serializer.endTag("", "key");

        // barTotal is written twice per song, first as a fixed 0 and later with getBarsLimit; a
        // reader keeping the last value for a key sees the second.
        serializer.startTag("", "integer");
        serializer.text("0");
        serializer.endTag("", "integer");

        // BarCountOn (bool) -----
        serializer.startTag("", "key");
        serializer.text("barCountOn");
        serializer.endTag("", "key");

        // barCountOn and this first stopAtCountEnd are always false; stopAtCountEnd is written
        // again further down with the song's own value.
        serializer.startTag("", "false");
        serializer.endTag("", "false");

        // StopAtCountEnd (bool) -----
        serializer.startTag("", "key");
        serializer.text("stopAtCountEnd");
        serializer.endTag("", "key");

        serializer.startTag("", "false");
        serializer.endTag("", "false");

        // BPM step
        serializer.startTag("", "key");
        serializer.text("autoStepBPM");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        int bpmStep = song.getTempoStep();
        serializer.text("" + bpmStep);
        serializer.endTag("", "integer");

        // autoStepBars
        serializer.startTag("", "key");
        serializer.text("autoStepBars");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        int bars = song.getBarCount();
        serializer.text("" + bars);
        serializer.endTag("", "integer");

        // autoStepTime
        serializer.startTag("", "key");
        serializer.text("autoStepTime");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        int seconds = song.getTimeCount();
        serializer.text("" + seconds);
        serializer.endTag("", "integer");

        // automatorState (enum)
        serializer.startTag("", "key");
        serializer.text("automatorState");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        int val = song.getAutomatorMode().ordinal();
        serializer.text("" + val);
        serializer.endTag("", "integer");

        // MuteBar
        serializer.startTag("", "key");
        serializer.text("MutedBars");
        serializer.endTag("", "key");

        int mutedBars = song.getMutedBars();
        serializer.startTag("", "integer");
        serializer.text("" + mutedBars);
        serializer.endTag("", "integer");

        // UnmuteBar
        serializer.startTag("", "key");
        serializer.text("UnmutedBars");
        serializer.endTag("", "key");

        int unmutedBars = song.getUnmutedBars();
        serializer.startTag("", "integer");
        serializer.text("" + unmutedBars);
        serializer.endTag("", "integer");

        // trackerLimitBars
        serializer.startTag("", "key");
        serializer.text("barTotal");
        serializer.endTag("", "key");

        int barsLimit = song.getBarsLimit();
        serializer.startTag("", "integer");
        serializer.text("" + barsLimit);
        serializer.endTag("", "integer");

        // ResetAtCountEnd (bool) ----
        serializer.startTag("", "key");
        serializer.text("resetAtCountEnd");
        serializer.endTag("", "key");

        String booleanTag = String.valueOf(song.isTrackerResetAtEnd());
        serializer.startTag("", booleanTag);
        serializer.endTag("", booleanTag);

        // StopAtCountEnd (bool) ----
        serializer.startTag("", "key");
        serializer.text("stopAtCountEnd");
        serializer.endTag("", "key");

        booleanTag = String.valueOf(song.isTrackerStopAtEnd());
        serializer.startTag("", booleanTag);
        serializer.endTag("", booleanTag);

        // trackerHasMax (bool) ----
        serializer.startTag("", "key");
        serializer.text("trackerHasMax");
        serializer.endTag("", "key");

        booleanTag = String.valueOf(song.isTrackerLimitOn());
        serializer.startTag("", booleanTag);
        serializer.endTag("", booleanTag);

        // trackerMaxSeconds
        serializer.startTag("", "key");
        // The tracker's seconds limit is stored under the key timerMax.
        serializer.text("timerMax");
        serializer.endTag("", "key");

        int timerMax = song.getSecondsLimit();
        serializer.startTag("", "integer");
        serializer.text("" + timerMax);
        serializer.endTag("", "integer");

        // trackerState
        serializer.startTag("", "key");
        serializer.text("trackerState");
        serializer.endTag("", "key");

        serializer.startTag("", "integer");
        int trackerStateId = song.getTrackerMode().ordinal();
        serializer.text("" + trackerStateId);
        serializer.endTag("", "integer");

        // beatStates <array> -------
        serializer.startTag("", "key");
        serializer.text("beatStates");
        serializer.endTag("", "key");
        serializer.startTag("", "array");

        // One integer per beat, in beat order, holding the accent's ordinal.
        Song.BeatAccent[] beatAccents = song.getAccents();
        for (int i = 0; i < beatAccents.length; i++) {
            serializer.startTag("", "integer");
            int beatAccent = beatAccents[i].ordinal();
            serializer.text("" + beatAccent);
            serializer.endTag("", "integer");
        }

        serializer.endTag("", "array");
        // </array>

        // subBeatStates <array> -------
        serializer.startTag("", "key");
        serializer.text("subBeatStates");
        serializer.endTag("", "key");
        serializer.startTag("", "array");

        for (int subBeatState : beatStates) {
            serializer.startTag("", "integer");
            int subbeatAccent = subBeatState;
            serializer.text("" + subbeatAccent);
            serializer.endTag("", "integer");
        }

        serializer.endTag("", "array");
        // </array>

        serializer.endTag("", "dict");
    }

    /**
     * Unlike writeSetlists, no array wraps the dict. Serializer errors are rethrown unchecked and
     * end in exportSetlistToCache's catch, which returns null.
     */
    private void writeSingleSetlist(XmlSerializer serializer, Setlist setlist)
    {
        try {
            serializer.startTag("", "plist");
            serializer.attribute("", "version", "1.0");

            //  different from multiple writer.
            //  dict is level 1:
            writeSetlist(setlist, serializer);

            serializer.endTag("", "plist");

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prefers the primary external files directory. When that is null, it returns the first
     * non-null entry of getExternalFilesDirs, or null if there is none.
     */
    public static File getExternalDir(Context ctx)
    {
        File mainDir = ctx.getExternalFilesDir(null);

        if (mainDir == null) {
            File[] fallbacks = ctx.getExternalFilesDirs(null);
            for (File fallback : fallbacks) {
                if (fallback != null) {
                    return fallback;
                }
            }
        }

        return mainDir;
    }

    public static SetlistWriter getInstance()
    {
        if (instance == null) {
            instance = new SetlistWriter();
        }
        return instance;
    }

    public static boolean isExternalRemovable()
    {
        boolean isRemovable = Environment.isExternalStorageRemovable();
        return isRemovable;
    }

    /**
     * True only when the state equals MEDIA_MOUNTED, so a read-only mount counts as not mounted
     * and saving falls back to private storage.
     */
    public static boolean isExternalMounted()
    {
        String state = Environment.getExternalStorageState();
        boolean mounted = state.equals(Environment.MEDIA_MOUNTED);
        return mounted;
    }

    /**
     * Chooses the location by mount state at call time. It returns false without writing when the
     * directory is null or the file cannot be opened. The matching location flag is set whenever
     * the file was opened, regardless of the write result.
     */
    private boolean saveToFile(String fileText)
    {
        boolean success = true;

        Context ctx = MyApplication.getAppContext();
        boolean hasExternalStorage = isExternalMounted();
        if (hasExternalStorage) {
            File path = getExternalDir(ctx);

            if (path != null) {
                File fx = new File(path, "Setlists_Tempo.fzt");
                try {
                    // writeStringToStream closes the stream and returns false after a failed write,
                    // so this branch then reports failure.
                    FileOutputStream fos = new FileOutputStream(fx);
                    success = writeStringToStream(fos, fileText);
                } catch (FileNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Fail to open ext.file", e));
                    return false;
                }
            }
            else {
                FirebaseCrashlytics.getInstance().recordException(new Exception("External directory is null"));
                return false;
            }

            SetlistManager.getInstance().setSaveToExternal(true);
        }
        else {

            try {
                FileOutputStream fos = ctx.openFileOutput("Setlists_Tempo.fzt", Context.MODE_PRIVATE);
                success = writeStringToStream(fos, fileText);
            } catch (FileNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("Fail to open private file", e));
                return false;
            }

            SetlistManager.getInstance().setSaveToPrivate(true);
        }

        return success;
    }


    /**
     * Takes ownership of fos and always closes it. getBytes() uses the platform default charset,
     * which on Android is UTF-8, matching the declared document encoding. Returns false if the
     * write, flush or close throws.
     */
    private boolean writeStringToStream(FileOutputStream fos, String fileText)
    {
        try {
            try {
                fos.write(fileText.getBytes());
                fos.flush();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return false;

            } finally {
                fos.close();
            }

        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
        return true;
    }

    /**
     * Builds one setlist's XML and writes it to the cache directory as the title plus .slist,
     * returning that file, or null on any failure.
     */
    public File exportSetlistToCache(Setlist setlist)
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", null);

            //  different from multiple export
            writeSingleSetlist(serializer, setlist);

            serializer.endDocument();

            String setListTitle = setlist.getTitle() + ".slist";
            // Every character except ASCII letters, digits, dots and hyphens becomes an
            // underscore. For example, "My Set/1.slist" becomes "My_Set_1.slist". Different titles
            // can therefore map to one name, and an existing file with that name is overwritten.
            final String filenameRegexp = "[^a-zA-Z0-9\\.\\-]";
            setListTitle = setListTitle.replaceAll(filenameRegexp, "_");

            Context context = MyApplication.getAppContext();
            File cacheDir = context.getCacheDir();
            File cacheSetlistFile = new File(cacheDir, setListTitle);

            FileOutputStream fos = new FileOutputStream(cacheSetlistFile);
            if (!writeStringToStream(fos, writer.toString())) {
                return null;
            }

            return cacheSetlistFile;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return null;
    }

    /**
     * Checks only the external location; if getExternalDir returns null, the File resolves against
     * the process's working directory.
     */
    public boolean hasExternalFile()
    {
        Context ctx = MyApplication.getAppContext();
        File mainDir = getExternalDir(ctx);
        File fx = new File(mainDir, "Setlists_Tempo.fzt");
        return fx.exists();
    }

    /**
     * Opens the URI through the ContentResolver and parses it as an import. Returns null if the
     * URI cannot be opened or nothing was parsed.
     */
    public List<Setlist> importSetlist(Context context, Uri uri)
    {
        InputStream is = null;
        try {

            ContentResolver cols = context.getContentResolver();
            is = cols.openInputStream(uri);

            SetlistReader setlistReader = new SetlistReader();
            List<Setlist> setlists =  setlistReader.parseSetlistStream(is);
            return setlists;

        } catch (FileNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

     /**
      * Serializes every setlist into one in-memory document, then hands the text to saveToFile.
      * Returns false when serialization or writing fails, or when any other step throws.
      */
     public boolean saveSetlistsToFile(List<Setlist> setlists)
    {
        XmlSerializer serializer= Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);

            serializer.startDocument("UTF-8", null);

            boolean success = writeSetlists(serializer, setlists);
            if (!success) {
                return false;
            }

            serializer.endDocument();

            success = saveToFile(writer.toString());

            return success;

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }
}
