/*
 * Deprecated RelativeLayout subclass that adds nothing beyond the context constructor.
 */
package app.ads;

import android.content.Context;
import android.widget.RelativeLayout;

@Deprecated
public final class AdLayout extends RelativeLayout {

	public AdLayout(Context context) {
		super(context);
	}
}
