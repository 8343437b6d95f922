/*
 * Binds a list of setlists to rows of a ListView, inflating a row only when none is recycled and
 * caching its child views in a holder kept as the row's tag. Each row shows an optional 1-based
 * number, the name or an untitled fallback, and a song-count string. The display mode decides
 * whether the drag handle and checkbox are shown. Clicking a checkbox switches the parent list
 * between single and multiple-modal choice, based on how many items will be checked after the
 * click.
 */
package app.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.setlist.ui.Setlist;

import com.synotia.tempolite.R;
import com.synotia.views.CheckableView;

import java.util.List;

public class SetlistAdapter extends ArrayAdapter<Setlist> {
    Context context;
    int layoutResId;
    List<Setlist> setlists;
    private boolean numbered;
    /**
     * Only 0 (hide drag handle and checkbox) and 1 (show both) are handled; any other value leaves
     * their visibility as the inflated or recycled row had it.
     */
    private int displayMode = 0;

    public SetlistAdapter(Context context, int layoutResourceId, List<Setlist> list, int displayMode) {
        super(context, layoutResourceId, list);
        this.context = context;
        layoutResId = layoutResourceId;
        setlists = list;
        this.displayMode = displayMode;
        this.numbered = true;
    }

    /**
     * Refreshes the list only when the flag actually changes.
     */
    public void setNumbered(boolean numbered) {
        if (this.numbered != numbered) {
            this.numbered = numbered;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        ViewHolder holder = null;

        // The layout's root must be a CheckableView and the parent must be a ListView, or the
        // casts here and in the click listener fail.
        CheckableView view = (CheckableView) row;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = (CheckableView) inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            // Views are looked up only when a row is inflated; recycled rows reuse the holder from
            // their tag.
            holder.checkBox = view.findViewById(R.id.checkBox);
            holder.title = view.findViewById(R.id.setlistTitle);
            view.bindViews(holder.checkBox, holder.title);
            view.setParent((ListView)parent);
            holder.dragImage = view.findViewById(R.id.dragImage);
            holder.numSongs = view.findViewById(R.id.num_songs_textview);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        // Get the setlist item
        Setlist setlist = setlists.get(position);
        // Set num songs
        String nSongs = getContext().getString(R.string.n_songs, setlist.getSongCount());
        holder.numSongs.setText(nSongs);
        // Set the setlist info
        String text = setlist.getName();
        if (text == null || text.equals(""))
            text = context.getResources().getString(R.string.untitled_setlist);
        // Numbering is 1-based: position 2 with the name "Live" shows "3. Live".
        text = (this.numbered ? (position + 1) + ". " : "") + text;
        holder.title.setText(text);

        switch (displayMode) {
            case 0:
                holder.dragImage.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                break;
            case 1:
                holder.dragImage.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
                break;
        }

        final View finalParent = parent;
        if (holder.checkBox != null) {
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListView list = (ListView) finalParent;
                    boolean isChecked = ((CheckBox) view).isChecked();
                    // The list's checked count does not yet include this click, so it is adjusted
                    // by one: with one item checked, unchecking it gives 0 and returns the list to
                    // single choice.
                    int numChecked = list.getCheckedItemCount() + (isChecked ? 1 : -1);
                    if (numChecked == 0) {
                        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    } else if (list.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE_MODAL) {
                        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                    }
                    // The listener is reattached on every bind, so it records the position this
                    // row currently shows.
                    list.setItemChecked(position, isChecked);
                }
            });
        }
        return view;
    }

    static class ViewHolder {
        CheckBox checkBox;
        ImageView dragImage;
        CheckedTextView title;
        TextView numSongs;
    }
}
