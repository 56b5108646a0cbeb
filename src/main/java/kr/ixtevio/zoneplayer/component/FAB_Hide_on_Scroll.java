/*
 * A CoordinatorLayout behavior that hides a floating action button with its own hide animation
 * when content scrolls down, and shows it again when content scrolls up. The visibility checks
 * keep a repeated scroll event from restarting an animation already run.
 */
package kr.ixtevio.zoneplayer.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class FAB_Hide_on_Scroll extends FloatingActionButton.Behavior {
    /**
     * The (Context, AttributeSet) signature lets CoordinatorLayout create this behavior from
     * layout XML.
     */
    public FAB_Hide_on_Scroll(Context context, AttributeSet attrs) {
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout,
                                       @NonNull FloatingActionButton child,
                                       @NonNull View directTargetChild,
                                       @NonNull View target,
                                       int axes,
                                       int type) {
        // Accepts a vertical scroll, or anything the superclass accepts.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL||
                super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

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

        // Only a button that is still visible starts hiding, so a stream of downward scroll events
        // triggers a single hide.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide(new FloatingActionButton.OnVisibilityChangedListener() {
                @Override
                public void onHidden(FloatingActionButton fab) {
                    super.onHidden(fab);
                    // Once hidden, the button is made INVISIBLE rather than GONE.
                    // CoordinatorLayout skips GONE children when it dispatches nested scrolls, so
                    // this keeps the behavior receiving the upward scroll that shows it again.
                    fab.setVisibility(View.INVISIBLE);
                }
            });
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            // Any visibility other than VISIBLE, including the INVISIBLE set above, is brought
            // back with the show animation.
            child.show();
        }
    }
}
