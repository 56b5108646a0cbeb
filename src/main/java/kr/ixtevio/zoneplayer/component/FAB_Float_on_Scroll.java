/*
 * A CoordinatorLayout behavior for a floating action button: the button slides below the bottom
 * edge while content scrolls down and slides back while content scrolls up. Only nested scrolls
 * whose axes equal the vertical axis are accepted, so only those reach onNestedScroll. It moves
 * the button with translationY and never changes its visibility.
 */
package kr.ixtevio.zoneplayer.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FAB_Float_on_Scroll extends FloatingActionButton.Behavior {
    /**
     * CoordinatorLayout uses a (Context, AttributeSet) constructor when it creates a behavior
     * named in layout XML.
     */
    public FAB_Float_on_Scroll(Context context, AttributeSet attrs) {
    }

/**
 * 아래로 스크롤하면 버튼을 화면 아래로 내리고, 위로 스크롤하면 원래 위치로 되돌린다.
 **/
@Override
        public void onNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                @NonNull FloatingActionButton child,
                @NonNull View target,
                int dxConsumed,
                int dyConsumed,
                int dxUnconsumed,
                int dyUnconsumed,
                int type) {

            super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);

            if (dyConsumed > 0) {
                // The translation is the height plus the bottom margin. For example, a 56px button
                // with a 16px margin moves 72px, clearing the edge completely.
                CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
                int marginBottom = layoutParams.bottomMargin;
                child.animate()
                        .translationY(child.getHeight() + marginBottom)
                        .setInterpolator(new LinearInterpolator())
                        .start();
            } else if (dyConsumed < 0) {
                // Translation 0 returns the button to its laid-out place. A dyConsumed of 0 leaves
                // it where it is.
                child.animate()
                        .translationY(0)
                        .setInterpolator(new LinearInterpolator())
                        .start();
            }
        }

        @Override
        public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                           @NonNull FloatingActionButton child,
                                           @NonNull View directTargetChild,
                                           @NonNull View target,
                                           int axes,
                                           int type) {
                // This is an equality test, not a bit test, so an axes value with both the
                // horizontal and vertical bits set is rejected.
                return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
        }
    }
