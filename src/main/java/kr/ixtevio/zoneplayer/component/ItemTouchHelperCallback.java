/*
 * Hands drag and swipe gestures from the touch helper extension to whichever of the three adapters
 * made the row. Drags reorder that adapter's list; swipes only slide the row's foreground layout
 * sideways and change no data. Dragging is limited to up and down and starts only when an adapter
 * calls startDrag.
 */
package kr.ixtevio.zoneplayer.component;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;

public class ItemTouchHelperCallback extends ItemTouchHelperExtension.Callback {
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // The holder's class picks the adapter, and the cast assumes the RecyclerView's adapter is
        // the one that made that holder; any other holder moves nothing but still returns true.
        if(source instanceof CourseAdapter.ItemBaseViewHolder) {
            CourseAdapter adapter = (CourseAdapter) recyclerView.getAdapter();
            adapter.move(source.getLayoutPosition(), target.getLayoutPosition());
        } else if(source instanceof LectureAdapter.ItemBaseViewHolder) {
            LectureAdapter adapter = (LectureAdapter) recyclerView.getAdapter();
            adapter.move(source.getLayoutPosition(), target.getLayoutPosition());
        } else if(source instanceof SiteAdapter.ItemBaseViewHolder) {
            SiteAdapter adapter = (SiteAdapter) recyclerView.getAdapter();
            adapter.move(source.getLayoutPosition(), target.getLayoutPosition());
        }
        return true;
    }

    /**
     * A finished swipe removes nothing; rows are deleted only through each adapter's delete action
     * view and its listener.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // drag: up | down, swipe: start
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START);
    }

    /**
     * Long press never starts a drag; each adapter calls startDrag itself when its reorder handle
     * is touched down.
     */
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onChildDraw(
            Canvas c,
            RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder,
            float dX,
            float dY,
            int actionState,
            boolean isCurrentlyActive
    ) {
        if (viewHolder != null) {
            // Default drawing moves the whole row and is used only for a purely vertical offset,
            // i.e. a drag: dX 0, dY 40 goes to super, while dX -120, dY 0 does not.
            if (dY != 0 && dX == 0)
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

            // Only the foreground layout is shifted by dX, so the rest of the item view stays in
            // place; during a drag dX is 0, which also clears any leftover shift.
            if(viewHolder instanceof CourseAdapter.ItemBaseViewHolder) {
                CourseAdapter.ItemBaseViewHolder vh = (CourseAdapter.ItemBaseViewHolder) viewHolder;
                vh.mLayoutCourse.setTranslationX(dX);
            } else if (viewHolder instanceof LectureAdapter.ItemBaseViewHolder) {
                LectureAdapter.ItemBaseViewHolder vh = (LectureAdapter.ItemBaseViewHolder) viewHolder;
                vh.mLayoutLecture.setTranslationX(dX);
            } else if (viewHolder instanceof SiteAdapter.ItemBaseViewHolder) {
                SiteAdapter.ItemBaseViewHolder vh = (SiteAdapter.ItemBaseViewHolder) viewHolder;
                vh.mLayoutSite.setTranslationX(dX);
            }
        }
    }
}
