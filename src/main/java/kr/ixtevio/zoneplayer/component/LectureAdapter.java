/*
 * Shows ZoneDownloadData rows in a RecyclerView in one of two modes. In normal mode each row shows
 * a reorder handle that starts a drag through the touch helper extension, and a row tap reports
 * its position to the listener. In select mode the handle is hidden and a tap toggles that row's
 * flag in mSelectedList, shown as a mask. mLectureList and mSelectedList are parallel by index,
 * and the add, remove and update methods keep them the same length. Each row also has a delete
 * action view whose tap reports the row's position to the listener.
 */
package kr.ixtevio.zoneplayer.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import kr.ixtevio.lib.zoneplayer.interfaces.ZoneDownloadData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.Extension;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.zoneplayer.R;

public class LectureAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context mContext;
    private List<ZoneDownloadData> mLectureList;
    /**
     * One flag per row, index i belonging to row i; it is read only while binding in select mode.
     */
    private ArrayList<Boolean> mSelectedList;
    private boolean mSelectMode;
    private LectureAdapterListener mListener;
    /**
     * Stays null until setItemTouchHelperExtension is called; a reorder handle touched before then
     * fails on startDrag.
     */
    private ItemTouchHelperExtension mItemTouchHelperExtension;
    private LayoutInflater mLayoutInflater;

    public interface LectureAdapterListener {
        void onDeleteSelectedListener(int position);
        void onItemSelectedListener(int position);
    }

    public LectureAdapter(Context context) {
        mContext = context;
        mLectureList = new ArrayList<>();
        mSelectedList = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mLayoutInflater.inflate(R.layout.row_lecture_extension, parent, false);
        return new ItemSwipeWithActionWidthViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates
        // ItemSwipeWithActionWidthViewHolder, a subclass of ItemBaseViewHolder.
        final ItemBaseViewHolder baseViewHolder = (ItemBaseViewHolder)holder;
        baseViewHolder.bind(mLectureList.get(position));

        // Every visibility is set in both branches, because a recycled row keeps whatever the
        // previous binding left.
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

        baseViewHolder.mLayoutLecture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectMode) {
                    // The adapter position, which a move or removal keeps current.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        setSelectItem(holder.getAdapterPosition(), baseViewHolder);
                } else if (mListener != null) {
                    // Outside select mode the layout position is passed, which may differ from the
                    // bound position after moves.
                    mListener.onItemSelectedListener(holder.getLayoutPosition());
                }
            }
        });
        baseViewHolder.mReorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drag starts at once on touch down, because long-press drag is disabled in the
                // callback. setItemTouchHelperExtension must have been called before the handle is
                // touched. Returning true consumes every event on the handle. Once the drag moves,
                // the touch helper takes the gesture and the handle gets ACTION_CANCEL, not UP.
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
                if (mListener != null) {
                    // A tap on delete is ignored while the reorder handle is held, i.e. between
                    // its touch-down and its up or cancel.
                    if( !vh.isDrag )
                        mListener.onDeleteSelectedListener(holder.getLayoutPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLectureList.size();
    }

    public void setOnSelectedListener(LectureAdapterListener listener) {
        mListener = listener;
    }

    /**
     * Copies the given items into the adapter's own list, so the caller's list is not kept, and
     * resets every selection flag to false.
     */
    public void updateList(List<ZoneDownloadData> lectureList) {
        mLectureList.clear();
        mLectureList.addAll(lectureList);

        mSelectedList.clear();
        for (int i = 0; i < mLectureList.size(); i++) {
            mSelectedList.add(false);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's live backing list, not a copy; the cast holds because the constructor
     * creates an ArrayList.
     */
    public ArrayList<ZoneDownloadData> getLectureList(){
        return (ArrayList<ZoneDownloadData>) mLectureList;
    }

    public ZoneDownloadData getItem(int position) {
        return mLectureList.get(position);
    }

    public void setItemTouchHelperExtension(ItemTouchHelperExtension itemTouchHelperExtension) {
        mItemTouchHelperExtension = itemTouchHelperExtension;
    }

    /**
     * The new row's index is size - 1, and its selection flag starts false.
     */
    public void addItem(ZoneDownloadData item) {
        mLectureList.add(item);
        notifyItemInserted(mLectureList.size() - 1);
        mSelectedList.add(false);
    }

    public int addItem(int position, ZoneDownloadData data) {
        // A position past the end is clamped to append: with 3 items, position 7 becomes 3. A
        // negative position is not clamped, so add throws.
        if (position > mLectureList.size())
            position = mLectureList.size();

        mLectureList.add(position, data);
        notifyItemInserted(position);
        mSelectedList.add(position, false);
        return position;
    }

    public void removeItem(ZoneDownloadData data) {
        // indexOf matches by equals and finds only the first match; with no match (-1) nothing
        // changes.
        int position = mLectureList.indexOf(data);
        if (position > -1) {
            mLectureList.remove(position);
            notifyItemRemoved(position);
            // The removal leaves mSelectedList one entry too long, so every flag is rebuilt from
            // the new size and all selection is lost.
            setSelectedAll(false);
        }
    }

    /**
     * An out-of-range position throws from remove before any notify.
     */
    public void removeItem(int position) {
        mLectureList.remove(position);
        mSelectedList.remove(position);
        notifyItemRemoved(position);
        setSelectedAll(false);
    }

    /**
     * Rebuilds the flags from scratch, sized to the current list, all set to isSelected.
     */
    private void setSelectedAll(boolean isSelected) {
        mSelectedList.clear();
        for (int i = 0; i < mLectureList.size(); i++) {
            mSelectedList.add(isSelected);
        }
    }

    /**
     * Receives layout positions from the touch callback's onMove; the selection flags are not
     * moved with the items.
     */
    public void move(int source, int target) {
        Collections.swap(mLectureList, source, target);
        notifyItemMoved(source, target);
    }

    /**
     * Unlike toggleSelectMode, this also clears every selection flag.
     */
    public void releaseSelectMode() {
        setSelectedAll(false);
        mSelectMode = false;
        notifyDataSetChanged();
    }

    /**
     * Flags are kept, so turning select mode back on shows the earlier selection again.
     */
    public void toggleSelectMode() {
        mSelectMode = !mSelectMode;
        notifyDataSetChanged();
    }

    public ArrayList<Boolean> getSelected() {
        return mSelectedList;
    }

    public void setSelectAll() {
        mSelectMode = true;
        // Acts as a toggle: any selected row clears all, otherwise all become selected. E.g.
        // [false, true] becomes [false, false], and [false, false] becomes [true, true].
        if (mSelectedList.contains(true)) {
            setSelectedAll(false);
        } else {
            setSelectedAll(true);
        }
        notifyDataSetChanged();
    }

    /**
     * No notify here, so rows already on screen keep their mode until they are bound again.
     */
    public void setSelectMode(boolean selectMode) {
        mSelectMode = selectMode;
    }

    public boolean getSelectMode() {
        return mSelectMode;
    }

    private String getFormatDate(long timeStamp) {
        Calendar cal = Calendar.getInstance();
        // Takes seconds since the epoch and multiplies by 1000 for Calendar; callers divide
        // millisecond values by 1000 first. Uses the device's default time zone.
        cal.setTimeInMillis(timeStamp * 1000);

        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is zero-based, so January (0) is shown as 01, giving e.g. 2020.01.05.
        return String.format("%04d.%02d.%02d", y, (m + 1), d);
    }

    private void setSelectItem(int position, ItemBaseViewHolder holder) {
        // Flips the flag and updates this holder's mask directly, without a notify, so only this
        // row redraws.
        mSelectedList.set(position, !mSelectedList.get(position));
        if (mSelectedList.get(position)) {
            mSelectedList.set(position, true);
            holder.mSelectMask.setVisibility(View.VISIBLE);
        } else {
            mSelectedList.set(position, false);
            holder.mSelectMask.setVisibility(View.GONE);
        }
    }

    class ItemBaseViewHolder extends RecyclerView.ViewHolder {
        TextView tvLectureName;
        TextView tvDurationEndTime;
        ProgressBar pbProgress;
        View mLayoutLecture;
        View mLayoutExtension;
        View mReorder;
        View mSelectMode, mSelectMask;

        /**
         * True from touch-down on the reorder handle until its up or cancel; read by the delete
         * action's click handler.
         */
        boolean isDrag;

        ItemBaseViewHolder(View itemView) {
            super(itemView);
            tvLectureName = itemView.findViewById(R.id.tv_lecture_name);
            tvDurationEndTime = itemView.findViewById(R.id.tv_duration_end_time);
            pbProgress = itemView.findViewById(R.id.pb_progress);
            mLayoutLecture = itemView.findViewById(R.id.row_lecture);
            mLayoutExtension = itemView.findViewById(R.id.row_action);
            mReorder = itemView.findViewById(R.id.iv_reorder);
            mSelectMode = itemView.findViewById(R.id.select_mode);
            mSelectMask = itemView.findViewById(R.id.select_mask);
        }

        void bind(ZoneDownloadData item) {
            tvLectureName.setText(item.lectureName);

            // A positive isCert shows the end date from certEndTime; otherwise the no_expired
            // string takes its place.
            if (item.isCert > 0) {
                try {
                    // durationTime is a string of seconds; e.g. "90" becomes 90000 ms for
                    // Lib.millisToString. A null or non-numeric value throws
                    // NumberFormatException.
                    long duration = Long.parseLong(item.durationTime);
                    duration = duration * 1000;
                    String watchTime = Lib.millisToString(duration);
                    // certEndTime is passed as seconds, while lastTime is milliseconds and divided
                    // by 1000; the last-watched date is added only when lastTime is positive.
                    tvDurationEndTime.setText(watchTime + " / " + getFormatDate(item.certEndTime) + (item.lastTime > 0 ? " / " + getFormatDate(item.lastTime / 1000) : ""));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    // Without a parsable duration the watch-time part is dropped and only the
                    // dates are shown.
                    tvDurationEndTime.setText(getFormatDate(item.certEndTime) + (item.lastTime > 0 ? " / " + getFormatDate(item.lastTime / 1000) : ""));
                }
            } else {
                try {
                    long duration = Long.parseLong(item.durationTime);
                    duration = duration * 1000;
                    String watchTime = Lib.millisToString(duration);
                    // Same layout as the certified case, with the no_expired string where the end
                    // date would be.
                    tvDurationEndTime.setText(watchTime + " / " + mContext.getString(R.string.no_expired) + (item.lastTime > 0 ? " / " + getFormatDate(item.lastTime / 1000) : ""));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    tvDurationEndTime.setText(mContext.getString(R.string.no_expired) + (item.lastTime > 0 ? " / " + getFormatDate(item.lastTime / 1000) : ""));
                }
            }

            pbProgress.setProgress(item.progressRate);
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
            // The width of the action area, reported to the touch helper extension through
            // Extension; it is 0 until the row has been laid out.
            return mLayoutExtension.getWidth();
        }
    }
}
