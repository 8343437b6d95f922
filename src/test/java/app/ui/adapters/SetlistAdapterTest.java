package app.ui.adapters;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.synotia.tempolite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import app.setlist.ui.Setlist;

@RunWith(RobolectricTestRunner.class)
public class SetlistAdapterTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheNumberedTitleAndTheSongCount() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Setlist rock = new Setlist("Rock");
        rock.setSongs(new ArrayList<>(Collections.nCopies(3, null)));
        ListView list = new ListView(activity);
        SetlistAdapter adapter = new SetlistAdapter(activity, R.layout.setlist_item, Arrays.asList(rock, new Setlist("")), 1);
        list.setAdapter(adapter);

        View row = adapter.getView(0, null, list);
        assertEquals("1. Rock", text(row, R.id.setlistTitle));
        assertEquals("3 songs", text(row, R.id.num_songs_textview));
        assertEquals(View.VISIBLE, row.findViewById(R.id.dragImage).getVisibility());

        adapter.setNumbered(false);
        assertEquals("Untitled setlist", text(adapter.getView(1, null, list), R.id.setlistTitle));
    }
}
