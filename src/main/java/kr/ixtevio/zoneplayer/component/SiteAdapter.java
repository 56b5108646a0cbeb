/*
 * Shows SiteInfoData rows in a RecyclerView, each with a thumbnail loaded from a local file and
 * the site name. In normal mode a row's reorder handle starts a drag through the touch helper
 * extension, and a tap sends the row's position and siteID to the listener. In select mode the
 * handle is hidden and a tap toggles that row's flag in mSelectedList, shown as a mask. mSiteList
 * and mSelectedList are parallel by index, and the add, remove and update methods keep them the
 * same length. A delete action view on each row reports its position to the listener unless a drag
 * is under way.
 */
package kr.ixtevio.zoneplayer.component;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.data.SiteInfoData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.Extension;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;
import kr.ixtevio.zoneplayer.R;

public class SiteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context mContext;
    private List<SiteInfoData> mSiteList;
    /**
     * One selection flag per row, index i belonging to row i.
     */
    private ArrayList<Boolean> mSelectedList;
    private boolean mSelectMode;
    private SiteAdapterListener mListener;
    /**
     * Null until setItemTouchHelperExtension is called; a touch on a reorder handle before then
     * fails on startDrag.
     */
    private ItemTouchHelperExtension mItemTouchHelperExtension;
    private LayoutInflater mLayoutInflater;

    public interface SiteAdapterListener {
        void onDeleteSelectedListener(int position);
        void onItemSelectedListener(int position, String siteId);
    }

    public SiteAdapter(Context context) {
        mContext = context;
        mSiteList = new ArrayList<>();
        mSelectedList = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.row_site_extension, parent, false);
        return new ItemSwipeWithActionWidthViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Holds because onCreateViewHolder always creates ItemSwipeWithActionWidthViewHolder.
        final ItemBaseViewHolder baseViewHolder = (ItemBaseViewHolder)holder;
        baseViewHolder.bind(mSiteList.get(position));

        // Every visibility is set in both branches so a recycled row drops the previous binding's
        // state.
        if (mSelectMode) {
            baseViewHolder.mSelectMode.setVisibility(View.VISIBLE);
            baseViewHolder.mReorder.setVisibility(View.GONE);
            if (mSelectedList.get(position)) {
                baseViewHolder.mSelectMask.setVisibility(View.VISIBLE);
            } else {
                baseViewHolder.mSelectMask.setVisibility(View.GONE);
            }
        } else {
            baseViewHolder.mSelectMode.setVisibility(View.GONE);
            baseViewHolder.mSelectMask.setVisibility(View.GONE);
            baseViewHolder.mReorder.setVisibility(View.VISIBLE);
        }

        baseViewHolder.mLayoutSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The adapter position, which a move or removal keeps current.
                int current = holder.getAdapterPosition();
                // A row being removed has no adapter position, and its tap is ignored in both
                // modes.
                if (current == RecyclerView.NO_POSITION) {
                    return;
                }
                if (mSelectMode) {
                    setSelectItem(current, baseViewHolder);
                } else if (mListener != null) {
                    // siteID is read at the current adapter position, while the position passed
                    // alongside it is the layout position.
                    SiteInfoData itemData = mSiteList.get(current);
                    mListener.onItemSelectedListener(holder.getLayoutPosition(), itemData.siteID);
                }
            }
        });
        baseViewHolder.mReorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drag starts at once on touch down, because long-press drag is disabled in the
                // callback. setItemTouchHelperExtension must have been called first. Returning
                // true consumes every event on the handle. Once the drag moves, the touch helper
                // takes the gesture and the handle gets ACTION_CANCEL, not UP.
                if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mItemTouchHelperExtension.startDrag(holder);
                    baseViewHolder.isDrag = true;
                } else if(event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    baseViewHolder.isDrag = false;
                }

                return true;
            }
        });

        // Same instance as baseViewHolder, cast again to reach the delete action view.
        ItemSwipeWithActionWidthViewHolder vh = (ItemSwipeWithActionWidthViewHolder) holder;
        vh.mActionViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the reorder handle is held, a tap on delete does nothing.
                if( mListener != null && !vh.isDrag )
                    mListener.onDeleteSelectedListener(holder.getLayoutPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSiteList.size();
    }

    public void setOnSelectedListener(SiteAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Copies the items into the adapter's own list and resets every selection flag to false.
     */
    public void updateList(List<SiteInfoData> siteList) {
        mSiteList.clear();
        mSiteList.addAll(siteList);

        mSelectedList.clear();
        for (int i = 0; i < mSiteList.size(); i++) {
            mSelectedList.add(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy; the cast holds because the constructor creates an
     * ArrayList.
     */
    public ArrayList<SiteInfoData> getSiteList(){
        return (ArrayList<SiteInfoData>) mSiteList;
    }

    public SiteInfoData getItem(int position) {
        return mSiteList.get(position);
    }

    public void setItemTouchHelperExtension(ItemTouchHelperExtension itemTouchHelperExtension) {
        mItemTouchHelperExtension = itemTouchHelperExtension;
    }

    public void addItem(SiteInfoData data) {
        mSiteList.add(data);
        notifyItemInserted(mSiteList.size() - 1);
        mSelectedList.add(false);
    }

    /**
     * A position past the end is clamped to append, e.g. position 9 with 4 items becomes 4; a
     * negative position makes add throw. Returns the index actually used.
     */
    public int addItem(int position, SiteInfoData data) {
        if (position > mSiteList.size())
            position = mSiteList.size();

        mSiteList.add(position, data);
        notifyItemInserted(position);
        mSelectedList.add(position, false);
        return position;
    }

    /**
     * Removes only the first item equal to data; without a match (-1) nothing changes. Selection
     * is then rebuilt from the new size, so every flag is cleared.
     */
    public void removeItem(SiteInfoData data) {
        int del = mSiteList.indexOf(data);
        if ( del > -1 ) {
            mSiteList.remove(del);
            notifyItemRemoved(del);
            setSelectedAll(false);
        }
    }

    /**
     * Throws on an out-of-range position; otherwise all selection is cleared after the removal.
     */
    public void removeItem(int position) {
        mSiteList.remove(position);
        mSelectedList.remove(position);
        notifyItemRemoved(position);
        setSelectedAll(false);
    }

    /**
     * Rebuilds the flags sized to the current list, every entry set to isSelected.
     */
    private void setSelectedAll(boolean isSelected) {
        mSelectedList.clear();
        for (int i = 0; i < mSiteList.size(); i++) {
            mSelectedList.add(isSelected);
        }
    }

    /**
     * Called from the touch callback with layout positions; the selection flags keep their
     * indexes.
     */
    public void move(int source, int target) {
        Collections.swap(mSiteList, source, target);
        notifyItemMoved(source, target);
    }

    public void releaseSelectMode() {
        setSelectedAll(false);
        mSelectMode = false;
        notifyDataSetChanged();
    }

    /**
     * Keeps the flags, so switching back into select mode shows the earlier selection;
     * releaseSelectMode clears them.
     */
    public void toggleSelectMode() {
        mSelectMode = !mSelectMode;
        notifyDataSetChanged();
    }

    public ArrayList<Boolean> getSelected() {
        return mSelectedList;
    }

    /**
     * Any selected row makes this clear all, otherwise all rows become selected; on an empty list
     * both leave the flags empty.
     */
    public void setSelectAll() {
        mSelectMode = true;
        if (mSelectedList.contains(true)) {
            setSelectedAll(false);
        } else {
            setSelectedAll(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Sets the mode without a notify, so rows on screen update only when rebound.
     */
    public void setSelectMode(boolean selectMode) {
        mSelectMode = selectMode;
    }

    public boolean getSelectMode() {
        return mSelectMode;
    }

    /**
     * Flips the flag and shows or hides the mask on this holder directly, with no notify.
     */
    private void setSelectItem(int position, ItemBaseViewHolder holder) {
        mSelectedList.set(position, !mSelectedList.get(position));
        if (mSelectedList.get(position)) {
            mSelectedList.set(position, true);
            holder.mSelectMask.setVisibility(View.VISIBLE);
        } else {
            mSelectedList.set(position, false);
            holder.mSelectMask.setVisibility(View.GONE);
        }
    }

    private void setGrayScale(ImageView imageView) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 removes all color, so the image is drawn in grayscale; the filter replaces
        // any earlier one.
        matrix.setSaturation(0);

        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(matrix);
        imageView.setColorFilter(colorFilter);
    }

    class ItemBaseViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivSiteImage;
        TextView tvSiteName;
        View mLayoutSite;
        View mLayoutExtension;
        View mReorder;
        View mSelectMode, mSelectMask;

        /**
         * True between touch-down on the reorder handle and its up or cancel.
         */
        boolean isDrag;

        ItemBaseViewHolder(View itemView) {
            super(itemView);
            ivSiteImage = itemView.findViewById(R.id.iv_site_thumb);
            tvSiteName = itemView.findViewById(R.id.tv_site_name);
            mLayoutSite = itemView.findViewById(R.id.row_site);
            mLayoutExtension = itemView.findViewById(R.id.row_action);
            mReorder = itemView.findViewById(R.id.iv_reorder);
            mSelectMode = itemView.findViewById(R.id.select_mode);
            mSelectMask = itemView.findViewById(R.id.select_mask);
        }

        void bind(SiteInfoData item) {
            if (StringUtil.isNotBlank(item.siteImagePath)) {
                Drawable placeHolder = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_default_site_thumb, null);
                // The default thumbnail shows as a placeholder until the file has loaded.
                Picasso.with(mContext).load("file://" + item.siteImagePath).placeholder(placeHolder).into(ivSiteImage);
            } else {
                // A recycled row drops the previous site's thumbnail and any load still pending.
                Picasso.with(mContext).cancelRequest(ivSiteImage);
                ivSiteImage.setImageResource(R.drawable.ic_default_site_thumb);
            }

            tvSiteName.setText(item.siteName);
        }
    }

    class ItemSwipeWithActionWidthViewHolder extends ItemBaseViewHolder implements Extension {
        View mActionViewDelete;

        ItemSwipeWithActionWidthViewHolder(View itemView) {
            super(itemView);
            mActionViewDelete = itemView.findViewById(R.id.iv_action_delete);
        }

        @Override
        public float getActionWidth() {
            // Width of the action area, reported through Extension; 0 before the row has been laid
            // out.
            return mLayoutExtension.getWidth();
        }
    }
}
