package app.setlist.ui;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.synotia.main_ui.TempoActivity;
import com.synotia.tempolite.R;

/**
 * Owns the banners that the setlist panel puts into the ads container: destroy() releases them and
 * takes them out, so the next showing of the banner area starts with a single fresh one.
 */
public class AdController {
    private final ViewGroup adsContainer;

    public AdController(TempoActivity activity, SetlistRepository repository) {
        adsContainer = activity.findViewById(R.id.ads_container);
    }

    public void destroy() {
        for (int i = adsContainer.getChildCount() - 1; i >= 0; i--) {
            View child = adsContainer.getChildAt(i);
            if (child instanceof AdView) {
                ((AdView) child).destroy();
                adsContainer.removeViewAt(i);
            }
        }
    }
}
