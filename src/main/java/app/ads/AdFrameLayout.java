/*
 * Deprecated FrameLayout subclass whose visibility, child-management and touch-dispatch overrides
 * are all final. Each of their bodies is throw null, so calling any of them raises a
 * NullPointerException instead of running FrameLayout's own behavior.
 */
package app.ads;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@Deprecated
public final class AdFrameLayout extends FrameLayout {
	protected AdFrameLayout() {
		super(null);
	}

	@Override
	public final void onVisibilityChanged(View changedView, int visibility) {
		throw null;
	}

	@Override
	public final void addView(View child, int index, ViewGroup.LayoutParams params) {
		throw null;
	}

	@Override
	public final void bringChildToFront(View child) {
		throw null;
	}

	@Override
	public final void removeView(View target) {
		throw null;
	}

	@Override
	public final void removeAllViews() {
		throw null;
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		throw null;
	}
}
