/*
 * Wraps the list's Callback in a private Delegate, which androidx ItemTouchHelper drives. The
 * Delegate forwards flags, moves, swipes and drawing, but lowers the swipe threshold to the row's
 * action width and clamps the drawn swipe offset to it. A swiped Extension row therefore stays
 * drawn open. It is remembered and closed, by redrawing it at offset 0, when another row is
 * selected or closeOpened is called. The redraw uses the RecyclerView last seen in
 * getMovementFlags.
 */
package kr.ixtevio.lib.zoneplayer.itemtouchhelper;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * androidx ItemTouchHelper whose swipe stops at the row's action width: a row whose holder is an
 * {@link Extension} stays open there after the swipe, until {@link #closeOpened()} or another
 * row is swiped or dragged. Dragging works as in ItemTouchHelper (startDrag from a handle).
 */
public class ItemTouchHelperExtension extends ItemTouchHelper {
    private final Delegate delegate;

    public ItemTouchHelperExtension(Callback callback) {
        this(new Delegate(callback));
    }

    /**
     * Lets the same Delegate go to super() and into the field, which a single constructor could
     * not do before super returns.
     */
    private ItemTouchHelperExtension(Delegate delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    /** Closes the row left open by the last swipe, if any. */
    public void closeOpened() {
        delegate.closeOpened();
    }

    /** The callback the list gives: movement flags, moves, swipes and how a moved row is drawn. */
    public abstract static class Callback {
        public abstract int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder);

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public boolean isLongPressDragEnabled() {
            return true;
        }

        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            // The default drawing moves the row's view by dX and dY.
            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, viewHolder.itemView, dX, dY, actionState, isCurrentlyActive);
        }

        public static int makeMovementFlags(int dragFlags, int swipeFlags) {
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    private static class Delegate extends ItemTouchHelper.Callback {
        private final Callback callback;
        private RecyclerView recyclerView;
        private RecyclerView.ViewHolder opened;

        Delegate(Callback callback) {
            this.callback = callback;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The only place the list is remembered; ItemTouchHelper asks for flags before any
            // swipe, so closeOpened has a list to draw in.
            this.recyclerView = recyclerView;
            return callback.getMovementFlags(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return callback.onMove(recyclerView, viewHolder, target);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // Only Extension holders are remembered as open; other rows are swiped as usual.
            if (viewHolder instanceof Extension) {
                opened = viewHolder;
            }
            callback.onSwiped(viewHolder, direction);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return callback.isLongPressDragEnabled();
        }

        /** A row with an action area opens once it is swiped past that area. */
        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            // An action width of 240 on a 1080-wide row gives a threshold of about 0.22. The min
            // keeps it at most 1 for a wide action area, and an unmeasured width of 0 falls back
            // to the default.
            int width = viewHolder.itemView.getWidth();
            if (viewHolder instanceof Extension && width > 0) {
                return Math.min(1f, ((Extension) viewHolder).getActionWidth() / width);
            }
            return super.getSwipeThreshold(viewHolder);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Picking a different row to drag or swipe closes the open one first. A null
            // selection, when the gesture ends, leaves it open.
            if (viewHolder != null && viewHolder != opened) {
                closeOpened();
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (actionState == ACTION_STATE_SWIPE && viewHolder instanceof Extension) {
                float actionWidth = ((Extension) viewHolder).getActionWidth();
                // With an action width of 240, a dX of -500 draws at -240, while a dX of 100 stays
                // 100; both directions are clamped.
                dX = Math.max(-actionWidth, Math.min(actionWidth, dX));
            }
            callback.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        void closeOpened() {
            if (opened != null) {
                RecyclerView.ViewHolder holder = opened;
                // Cleared first so repeated calls do nothing.
                opened = null;
                // With the default drawing this puts the row back at offset 0; the blank Canvas
                // only fills the parameter.
                callback.onChildDraw(new Canvas(), recyclerView, holder, 0, 0, ACTION_STATE_SWIPE, false);
            }
        }
    }
}
