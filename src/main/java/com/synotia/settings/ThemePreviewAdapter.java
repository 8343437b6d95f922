/*
 * Pages through theme previews, each page pairing a name from the themes_pack string array with
 * the preview drawable at the same index. The page count follows the string array, and
 * instantiateItem uses one position to index both arrays. Each inflated view is the key returned
 * to the pager, checked in isViewFromObject and removed again in destroyItem.
 */
package com.synotia.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.synotia.tempolite.R;

public class ThemePreviewAdapter
        extends PagerAdapter
{

    private String[] themeNames;
    private int[] previewImages;
    private Context context;

    public ThemePreviewAdapter(final Context context) {
        this.context = context;
        themeNames = context.getResources().getStringArray(R.array.themes_pack);
        previewImages = new int[] {
            R.drawable.preview_theme1,
            R.drawable.preview_theme2,
            R.drawable.preview_theme3,
            R.drawable.preview_theme4,
            R.drawable.preview_theme5,
            R.drawable.preview_theme6,
            R.drawable.preview_theme7,
            R.drawable.preview_theme8,
            R.drawable.preview_theme9,
            R.drawable.preview_theme10,
            R.drawable.preview_theme11,
            R.drawable.preview_theme12
        };
    }

    @Override
    public int getCount() {
        return themeNames.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent and added to the container by hand before being returned, as
        // the pager expects.
        View view = LayoutInflater.from(context).inflate(R.layout.themes_preview_item, null);
        ((ImageView)view.findViewById(R.id.themes_preview_item_imageview)).setImageResource(previewImages[position]);
        ((TextView)view.findViewById(R.id.themes_preview_item_textview)).setText(themeNames[position]);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the same view instantiateItem added, so removing it detaches that page.
        container.removeView((View)object);
    }

}
