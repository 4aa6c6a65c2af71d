/*
 * expand measures the view at the parent's width with no height limit to get its target height.
 * Both methods then go through animateHeight, which drives LayoutParams.height from start to end
 * and, at the end, sets the final visibility and puts back the height the params held before. The
 * view needs a parent and layout params, and expand reads the parent's laid-out width.
 */
package cn.soltera.app.android.marshmallow_home.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

/**
 * Opens and closes a panel by animating its height: expand ends VISIBLE at its natural height,
 * collapse ends GONE. The view keeps its own layout height afterwards.
 */
public class ViewAnimator {
    private static final long DURATION_MS = 200;

    public static void expand(View view) {
        View parent = (View) view.getParent();
        view.measure(View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateHeight(view, 0, view.getMeasuredHeight(), View.VISIBLE);
        // This runs after animateHeight has set the height to 0, so the view first appears at no
        // height and not at its full size.
        view.setVisibility(View.VISIBLE);
    }

    public static void collapse(View view) {
        animateHeight(view, view.getHeight(), 0, View.GONE);
    }

    private static void animateHeight(View view, int from, int to, int endVisibility) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        int layoutHeight = params.height;
        ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(DURATION_MS);
        animator.addUpdateListener(animation -> {
            params.height = (int) animation.getAnimatedValue();
            view.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
                params.height = layoutHeight;
                view.requestLayout();
            }
        });
        // A collapse of a 300 px view, for example, starts here at 300 and falls to 0 over 200 ms
        // before the view turns GONE.
        params.height = from;
        animator.start();
    }
}
