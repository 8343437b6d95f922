/*
 * Title and tempo that QuickEditDialog shows when no saved values override them.
 */
package app.setlist.ui;

class SongEditState {

    String title;

    int tempo;

    SongEditState(String title, int tempo) {
        this.title = title;
        this.tempo = tempo;
    }
}
