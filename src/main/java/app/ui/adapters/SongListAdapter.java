/*
 * Binds a replaceable list of songs to rows of a ListView, reusing rows through a holder stored as
 * each row's tag. A row shows the title with modified and numbering prefixes, tempo and meter, a
 * pattern icon, and text and icons for the tracker and automator modes. Views missing from a given
 * layout are skipped, so one adapter serves layouts with fewer fields. Checkbox clicks switch the
 * parent list between single and multiple-modal choice.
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

import com.synotia.playback.v2.data.SongInfo;
import com.synotia.tempolite.R;
import com.synotia.views.BeatButton;
import com.synotia.views.CheckableView;

import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class SongListAdapter extends ArrayAdapter<SongInfo> {
    private Context context;
    private int layoutResId;
    private List<SongInfo> songs;
    private boolean numbered;
    private int displayMode = -1;

    public SongListAdapter(Context context, int layoutResourceId, List<SongInfo> list) {
        super(context, layoutResourceId, list);
        this.context = context;
        layoutResId = layoutResourceId;
        this.songs = list;
        this.numbered = true;
    }

    @Override
    public SongInfo getItem(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position < 0 || position >= getCount())
            return null;
        return songs.get(position);
    }

    public void setNumbered(boolean numbered) {
        if (this.numbered != numbered) {
            this.numbered = numbered;
            notifyDataSetChanged();
        }
    }

    /**
     * Swaps the song list and redraws; a null list is allowed and counts as empty.
     */
    public void setSongs(List<SongInfo> list) {
        this.songs = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount () {
        // A null list yields zero rows.
        return songs == null ? 0 : songs.size();
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        ViewHolder holder = null;

        // The row root must be a CheckableView and the parent a ListView, or the casts fail.
        CheckableView view = (CheckableView) row;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = (CheckableView) inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.checkBox = view.findViewById(R.id.checkBox);
            holder.title = view.findViewById(R.id.songTitle);
            view.bindViews(holder.checkBox, holder.title);
            view.setParent((ListView)parent);
            holder.bpm = view.findViewById(R.id.songBpm);
            holder.meter = view.findViewById(R.id.songMeter);
            holder.image = view.findViewById(R.id.songImage);
            holder.trackerText = view.findViewById(R.id.tracker_textview);
            holder.trackerImage = view.findViewById(R.id.tracker_imageview);
            holder.autoText = view.findViewById(R.id.auto_textview);
            holder.autoImage = view.findViewById(R.id.auto_imageview);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) view.getTag();
        }
        // Set the song info
        SongInfo song = songs.get(position);

        String text = song.getTitle();
        if (text == null || text.equals(""))
            text = context.getResources().getString(R.string.untitled_song);
        String prefix = song.isModified() ? "*" : "";
        // The modified marker precedes the number: a modified song "Waltz" at position 0 shows
        // "*1. Waltz".
        text = prefix + (this.numbered ? (position + 1) + ". " : "") + text;
        holder.title.setText(text);

        String strMeter = song.getTimeSignature().toDisplayString();

        // Layouts without a meter view put both in the bpm view: tempo 120 gives "120 bpm "
        // followed by the meter string.
        if (holder.meter != null) {
            holder.meter.setText(strMeter);
            holder.bpm.setText(song.getTempo() + " bpm");
        }
        else {
            text = song.getTempo() + " bpm" + " " + strMeter;
            holder.bpm.setText(text);
        }
        if (holder.image != null) {
            holder.image.setImageResource(BeatButton.getPatternIcon(song.getTimeSignature().getBeatUnit(), song.getSubdivision()));
        }

        if (holder.trackerText != null) {
            switch (song.getTrackerMode()) {
                case OFF:
                    holder.trackerText.setText("");
                    break;
                case BARS:
                    // With a limit on, the bar limit is shown; otherwise the default locale's
                    // infinity symbol is shown.
                    String tracker = song.isTrackerLimitOn() ?
                            String.valueOf(song.getBarsLimit()) :
                            DecimalFormatSymbols.getInstance().getInfinity();
                    holder.trackerText.setText(tracker);
                    break;
                case TIME:
                    // The limit in seconds is shown as minutes and seconds: 125 gives "02:05".
                    int sec = song.getSecondsLimit();
                    String elapsed = String.format(
                            Locale.getDefault(),
                            "%02d:%02d",
                            sec / 60,
                            sec % 60);
                    holder.trackerText.setText(elapsed);
                    break;
            }
        }
        if (holder.trackerImage != null) {
            // Tracker icon depends on the tracker mode
            switch (song.getTrackerMode()) {
                case OFF:
                    // INVISIBLE rather than GONE keeps the icon's space, so the row layout does
                    // not shift between modes.
                    holder.trackerImage.setVisibility(View.INVISIBLE);
                    break;
                case BARS:
                    holder.trackerImage.setVisibility(View.VISIBLE);
                    holder.trackerImage.setImageResource(R.drawable.ic_count_bars);
                    break;
                case TIME:
                    holder.trackerImage.setVisibility(View.VISIBLE);
                    // In time mode the icon differs by whether the limit is on.
                    int resId = song.isTrackerLimitOn() ?
                            R.drawable.ic_clock_cw :
                            R.drawable.ic_clock;
                    holder.trackerImage.setImageResource(resId);
                    break;
            }
        }

        if (holder.autoText != null) {
            switch (song.getAutomatorMode()) {
                case OFF:
                    holder.autoText.setText("");
                    break;
                case BARS:
                    String amount = String.valueOf(song.getTempoStep());
                    // Only positive steps get a "+"; negative steps keep their own minus sign and
                    // zero shows as "0".
                    if (song.getTempoStep() > 0) amount = "+" + amount;
                    String value = context.getString(R.string.automator_value,
                            amount,
                            String.valueOf(song.getBarCount()));
                    holder.autoText.setText(value);
                    break;
                case TIME:
                    amount = String.valueOf(song.getTempoStep());
                    if (song.getTempoStep() > 0) amount = "+" + amount;
                    // Same minutes and seconds format as the tracker: 90 seconds gives "01:30".
                    int sec = song.getTimeCount();
                    String elapsed = String.format(
                            "%02d:%02d",
                            sec / 60,
                            sec % 60);
                    value = context.getString(R.string.automator_value, amount, elapsed);
                    holder.autoText.setText(value);
                    break;
            }
        }
        if (holder.autoImage != null) {
            // Determine how to draw the increase or decrease icon
            switch (song.getAutomatorMode()) {
                case OFF:
                    holder.autoImage.setVisibility(View.INVISIBLE);
                    break;
                case BARS:
                case TIME:
                    holder.autoImage.setVisibility(View.VISIBLE);
                    // A zero step shows the down icon, because only positive steps choose the up
                    // icon.
                    int resId = song.getTempoStep() > 0 ?
                            R.drawable.ic_autostep_up :
                            R.drawable.ic_autostep_down;
                    holder.autoImage.setImageResource(resId);
                    break;
            }
        }

        final View finalParent = parent;
        if (holder.checkBox != null) {
            // The listener is replaced on each bind so a recycled checkbox acts on the position it
            // now shows.
            holder.checkBox.setOnClickListener(null);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListView list = (ListView) finalParent;
                    boolean isChecked = ((CheckBox) view).isChecked();
                    // The checked count excludes this click, so it is adjusted by one; reaching
                    // zero restores single choice, otherwise multiple-modal is set if not already
                    // active.
                    int numChecked = list.getCheckedItemCount() + (isChecked ? 1 : -1);
                    if (numChecked == 0) {
                        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                    } else if (list.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE_MODAL) {
                        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                    }
                    list.setItemChecked(position, isChecked);
                }

            });
        }
        return view;
    }

    public static class ViewHolder {
        CheckBox checkBox;
        CheckedTextView title;
        TextView bpm, meter;
        ImageView image;
        TextView trackerText;
        ImageView trackerImage;
        TextView autoText;
        ImageView autoImage;
    }

}
