/*
 * Scales views between 0 and 1 on both axes as they enter or leave a scene, for layout changes.
 * Timing comes from the transition it runs in: applyLayout sets 250 ms.
 */
package r1;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

public class ScaleVisibility extends Visibility {

	@Override
	public Animator onAppear(ViewGroup sceneRoot, View view,
			TransitionValues startValues,
			TransitionValues endValues) {

        // The animated value is applied to both scale axes at once, so the view grows from its
        // pivot, which defaults to the view's centre, keeping its proportions.
        final ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float)animation.getAnimatedValue();
                view.setScaleX(value);
                view.setScaleY(value);
            }
        });
        return animator;
	}

	@Override
	public Animator onDisappear(ViewGroup sceneRoot, View view,
			TransitionValues startValues,
			TransitionValues endValues) {

        // The mirror of onAppear: the value runs from 1 down to 0, shrinking the leaving view
        // until it vanishes.
        final ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float)animation.getAnimatedValue();
                view.setScaleX(value);
                view.setScaleY(value);
            }
        });
        return animator;
	}
}
