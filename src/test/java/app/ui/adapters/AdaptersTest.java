/*
 * Builds list rows from SetlistAdapter and SongListAdapter inside a bare Robolectric activity and
 * checks the text and images each row shows. Each adapter is attached to a ListView, and getView
 * is called directly with no convertView, so each call inflates a fresh row; text reads a row's
 * TextView by id.
 */
package app.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synotia.playback.v2.data.Song;
import com.synotia.playback.v2.data.SongInfo;
import com.synotia.playback.v2.data.TimeSignature;
import com.synotia.tempolite.R;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.setlist.ui.Setlist;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheNumberedTitleAndTheSongCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Setlist rock = new Setlist("Rock");
        // Three null entries are enough for the count, since getView does not fail on them and the
        // row shows only the list's size, as 3 songs.
        rock.setSongs(new ArrayList<>(Collections.nCopies(3, null)));
        ListView list = new ListView(activity);
        SetlistAdapter adapter = new SetlistAdapter(activity, R.layout.setlist_item, Arrays.asList(rock, new Setlist("")), 1);
        list.setAdapter(adapter);

        View row = adapter.getView(0, null, list);
        // Numbered rows put the 1-based position first, so row 0 reads 1. Rock.
        assertEquals("1. Rock", text(row, R.id.setlistTitle));
        assertEquals("3 songs", text(row, R.id.num_songs_textview));
        assertEquals(View.VISIBLE, row.findViewById(R.id.dragImage).getVisibility());

        adapter.setNumbered(false);
        // With numbering off the prefix goes away, and the empty name falls back to Untitled
        // setlist.
        assertEquals("Untitled setlist", text(adapter.getView(1, null, list), R.id.setlistTitle));
    }

    @Test
    public void songRowsShowTitleTempoMeterPatternAndTracker() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An empty title, 90 bpm, a 3/4 meter, a TIME tracker and 125 among the later arguments,
        // which the row shows as 02:05 (2 × 60 + 5).
        Song song = new Song("", 90, new TimeSignature(3, 4), 1, null, Song.CountMode.OFF, 0, 0, 0, 0, 0,
                Song.CountMode.TIME, true, 0, 125, false, false);
        ListView list = new ListView(activity);
        SongListAdapter adapter = new SongListAdapter(activity, R.layout.songlist_item_short, Arrays.<SongInfo>asList(song));
        list.setAdapter(adapter);

        View row = adapter.getView(0, null, list);
        // An empty title shows the untitled_song string, still numbered from 1.
        assertEquals("1. " + activity.getString(R.string.untitled_song), text(row, R.id.songTitle));
        assertEquals("90 bpm", text(row, R.id.songBpm));
        assertEquals("3/4", text(row, R.id.songMeter));
        assertEquals("02:05", text(row, R.id.tracker_textview));
        // getCreatedFromResId tells which drawable resource the adapter set, so the TIME tracker's
        // clock icon and the pattern image are checked by resource id, not by pixels.
        assertEquals(R.drawable.ic_clock_cw, shadowOf(((ImageView) row.findViewById(R.id.tracker_imageview)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.beatpattern_4_1_24dp, shadowOf(((ImageView) row.findViewById(R.id.songImage)).getDrawable()).getCreatedFromResId());
    }
}
