package markings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.synotia.tempolite.R;

import tempo.control.TempoPresenter;

/**
 * One page per tempo marking of TempoPresenter.markings, showing the marking and its bpm range; a
 * click on a page goes to the given listener. Pages are always rebuilt on notifyDataSetChanged.
 */
public class MarkingsPagerAdapter extends PagerAdapter {
    private final Context context;
    private final View.OnClickListener onPageClick;

    public MarkingsPagerAdapter(Context context, View.OnClickListener onPageClick) {
        this.context = context;
        this.onPageClick = onPageClick;
    }

    /**
     * Fills a markings_page view with the marking at the given position.
     */
    static void bindMarking(View page, int position) {
        TempoPresenter.TempoMarking marking = TempoPresenter.markings[position];
        ((TextView) page.findViewById(R.id.marking_textview)).setText(marking.marking);
        ((TextView) page.findViewById(R.id.marking_range_textview)).setText(marking.label);
    }

    @Override
    public int getCount() {
        return TempoPresenter.markings.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.markings_page, container, false);
        bindMarking(page, position);
        page.setOnClickListener(onPageClick);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
