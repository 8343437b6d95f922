package app.setlist.ui2;

import java.io.File;

/**
 * Request to show or share the selected setlist: its exported file and an HTML summary.
 */
public class InfoRequest {
    public File file;
    public String summary;
}
