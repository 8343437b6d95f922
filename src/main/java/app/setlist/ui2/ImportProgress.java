package app.setlist.ui2;

/**
 * Progress of a setlist import: status 1 started, 2 finished (success tells whether a setlist was added).
 */
public class ImportProgress {
    public int status;
    public boolean success;
}
