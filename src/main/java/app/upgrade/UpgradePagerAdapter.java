/*
 * Supplies the six pages of the upgrade feature tour to a ViewPager. The constructor picks the
 * page content once, from the orientation. In portrait each page has a title, an image and a
 * description; in landscape the description text takes the title slot and the description is null.
 * instantiateItem inflates and fills one view per page and adds it to the container. That view is
 * itself the page key, which destroyItem removes and isViewFromObject compares.
 */
package app.upgrade;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.synotia.tempolite.R;

public class UpgradePagerAdapter extends PagerAdapter {

    private Context context;
    private PageItem[] pages;

    public UpgradePagerAdapter(Context context) {
        super();

        this.context = context;
        Resources res = context.getResources();

        // Orientation is read only here, so the pages keep this layout for the adapter's lifetime.
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait pages each have a title, an image and a description. The sixth page uses
            // image id 0, which instantiateItem treats as having no image.
            pages = new PageItem[]{
                new PageItem(res.getString(R.string.upgrade_title_1), R.drawable.upgrade_image_1, res.getString(R.string.upgrade_text_1)),
                new PageItem(res.getString(R.string.upgrade_title_2), R.drawable.upgrade_image_2, res.getString(R.string.upgrade_text_2)),
                new PageItem(res.getString(R.string.upgrade_title_3), R.drawable.upgrade_image_3, res.getString(R.string.upgrade_text_3)),
                new PageItem(res.getString(R.string.upgrade_title_4), R.drawable.upgrade_image_4, res.getString(R.string.upgrade_text_4)),
                new PageItem(res.getString(R.string.upgrade_title_5), R.drawable.upgrade_image_5, res.getString(R.string.upgrade_text_5)),
                new PageItem(res.getString(R.string.upgrade_title_6), 0, res.getString(R.string.upgrade_text_6)),
            };
        } else {
            // Landscape pages show the description text as the title and pass null text; the sixth
            // page joins its title and text with a newline into that single slot.
            pages = new PageItem[] {
                new PageItem(res.getString(R.string.upgrade_text_1), R.drawable.upgrade_image_1, null),
                new PageItem(res.getString(R.string.upgrade_text_2), R.drawable.upgrade_image_2, null),
                new PageItem(res.getString(R.string.upgrade_text_3), R.drawable.upgrade_image_3, null),
                new PageItem(res.getString(R.string.upgrade_text_4), R.drawable.upgrade_image_4, null),
                new PageItem(res.getString(R.string.upgrade_text_5), R.drawable.upgrade_image_5, null),
                new PageItem(res.getString(R.string.upgrade_title_6) + "\n" + res.getString(R.string.upgrade_text_6), 0, null),
            };
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and added to the container explicitly below.
        View view = LayoutInflater.from(this.context).inflate(R.layout.upgrade_adapter_item, null);
        PageItem page = pages[position];

        ImageView imageview = (ImageView)view.findViewById(R.id.upgrade_imageview);
        if (page.imageResId != 0) {
            imageview.setVisibility(View.VISIBLE);
            imageview.setImageResource(page.imageResId);
        }
        else {
            imageview.setVisibility(View.GONE);
        }
        TextView title = (TextView)view.findViewById(R.id.title_textview);
        title.setText(page.title);

        TextView text = (TextView)view.findViewById(R.id.description_textview);
        // The null check allows an item layout with no description view; a null page text just
        // empties the field.
        if (text != null) {
            text.setText(page.text);
        }

        container.addView(view);
        // The view itself is returned as the page key, matching the identity check in
        // isViewFromObject.
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    private class PageItem {
        public PageItem(String title, int resId, String text) {
            this.title = title;
            this.imageResId = resId;
            this.text = text;
        }
        public String title;
        public int imageResId;
        public String text;
    }
}
