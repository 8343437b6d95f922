/*
 * Parses setlist plist XML through PlistParser, either from the app's saved file or from a stream
 * supplied for import. The saved file is looked up where SetlistWriter puts it: the external files
 * directory when external storage is mounted, otherwise app-private storage. The two paths fail
 * differently: the saved-file parse throws so SetlistManager can react, while stream parsing
 * records the error and returns null.
 */
package app.plist;

import android.content.Context;
import android.util.Xml;

import app.setlist.ui.Setlist;

import com.synotia.MyApplication;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class SetlistReader
{
    /**
     * Looks only in the location chosen by the current mount state and returns null when no file
     * exists there.
     */
    private File getSetlistFile() {

        Context ctx = MyApplication.getAppContext();
        File setlistFile = null;
        boolean inExternalStorage = SetlistWriter.isExternalMounted();

        if (inExternalStorage) {
            File path = SetlistWriter.getExternalDir(ctx);
            setlistFile = new File(path, "Setlists_Tempo.fzt");
        }
        else {
            setlistFile = ctx.getFileStreamPath("Setlists_Tempo.fzt");
        }

        boolean exists = setlistFile.exists();
        if (exists) {
            return setlistFile;
        }
        else {
            return null;
        }
    }

    /**
     * Used only to attach the file's text to a parse error; returns null when the file is missing
     * or cannot be read.
     */
    private String readFileAsString()
    {
        File setlistFile = getSetlistFile();
        if (setlistFile == null) {
            return null;
        }

        try {
            String fileText = FileUtils.readFileToString(setlistFile, "UTF-8");
            return fileText;
        }
        catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Fail to convert file to string", e));
        }
        return null;
    }

    /**
     * Throws FileNotFoundException when no file exists, which SetlistManager may treat as a normal
     * first run. Any parse failure is wrapped in a RuntimeException whose message holds the whole
     * file text.
     */
    List<Setlist> parseSetlistFile() throws FileNotFoundException
    {
        List<Setlist> setlists;

        File setlistFile = getSetlistFile();
        if (setlistFile == null) {
            throw new FileNotFoundException();
        }

        try (FileInputStream fis = new FileInputStream(setlistFile)) {

            PlistParser parser = new PlistParser(false);
            Xml.parse(fis, Xml.Encoding.UTF_8, parser.getContentHandler());
            setlists = parser.setlists;

            fis.close();
        }
        catch (Exception e) {
            String fileText = readFileAsString();
            throw new RuntimeException("file: " + fileText, e);
        }

        return setlists;
    }

    /**
     * Returns null whenever nothing was parsed, including after an exception, because an empty
     * result is treated as a wrong XML tree.
     */
    public List<Setlist> parseSetlistStream(InputStream is)
    {
        List<Setlist> setlists = new ArrayList<>();

        try {
            PlistParser parser = new PlistParser(true);
            Xml.parse(is, Xml.Encoding.UTF_8, parser.getContentHandler());
            setlists = parser.setlists;
        }
        catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (setlists.isEmpty()) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Fail to parse setlist : wrong xml tree ?"));
            return null;
        }

        return setlists;
    }
}
