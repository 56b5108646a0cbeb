/*
 * Adapter that shows course rows in a RecyclerView, with a thumbnail, teacher, name and expiry
 * text. It supports a select mode, drag reordering through ItemTouchHelperExtension, and a
 * swipe-revealed delete action. mCourseList and mSelectedList are parallel lists: the flag at
 * index i belongs to the course at index i. setCourseList and setSelectedAll rebuild the flags,
 * and addItem inserts a false flag. Outside select mode, row clicks and delete taps are reported
 * to the listener. In select mode, clicks toggle flags instead. setItemTouchHelperExtension must
 * be called before any reorder handle is touched.
 */
package kr.ixtevio.zoneplayer.component;

import android.content.Context;
import android.content.res.ColorStateList;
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

import kr.ixtevio.lib.zoneplayer.data.CourseInfoData;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.Extension;
import kr.ixtevio.lib.zoneplayer.itemtouchhelper.ItemTouchHelperExtension;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.CircleImageView;
import kr.ixtevio.zoneplayer.R;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface CourseAdapterListener{
        /**
         * Receives the clicked row's layout position together with that course's isCert and
         * intRemainTime, so the caller need not look the course up again.
         */
        void onItemSelectedListener(int position, boolean isCert, int intRemainTime);
        void onDeleteSelectedListener(int position);
    }
   /**
    * May be null. Both click paths check it before calling.
    */
   private CourseAdapterListener mListener;

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<CourseInfoData> mCourseList;
    /**
     * One flag per course, at the same index as in mCourseList. onBindViewHolder reads it by
     * position in select mode.
     */
    private ArrayList<Boolean> mSelectedList;
    /**
     * Dereferenced without a null check when a reorder handle is pressed.
     */
    private ItemTouchHelperExtension mItemTouchHelperExtension;

    /**
     * When true, rows show the check mark and hide the reorder handle, and clicks toggle selection
     * instead of reaching the listener.
     */
    private boolean mSelectMode;

    public CourseAdapter(Context context) { //생성자
        this.mContext = context;
        mCourseList = new ArrayList<>();
        mSelectedList = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = mLayoutInflater.inflate(R.layout.row_course_extension, viewGroup, false); //넣고자 하는 레이아웃 등록
        return new ItemSwipeWithActionWidthViewHolder(v); //ItemBaseViewHolder의 기능을 다른 view에 재사용(상속  관계)
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast always holds, because onCreateViewHolder only creates
        // ItemSwipeWithActionWidthViewHolder, a subclass of ItemBaseViewHolder.
        ItemBaseViewHolder baseViewHolder = (ItemBaseViewHolder)holder; // UI생성시 액션처리요소를 직접 적어주어야함//

        //UI 데이터 초기화
        baseViewHolder.bind(mCourseList.get(position)); //position에 해당하는 UI등록(생성)

        //선택모드: Check Mark 표시
        if(mSelectMode==true) { // 셀렉만 가능한 상태
            baseViewHolder.mSelectMode.setVisibility(View.VISIBLE); //선택모드일때는 체크마크를 켜고 순서변경 아이콘을 숨김
            baseViewHolder.mReorder.setVisibility(View.GONE);

            // Requires a flag at this position. setCourseList, addItem and removeItem size the
            // flags to match the courses.
            if(mSelectedList.get(position)) {
                baseViewHolder.mSelectMask.setVisibility(View.VISIBLE);
            } else {
                baseViewHolder.mSelectMask.setVisibility(View.GONE);
            }

        } else {
            baseViewHolder.mSelectMode.setVisibility(View.GONE); //그외에는 지워줌
            baseViewHolder.mSelectMask.setVisibility(View.GONE);
            baseViewHolder.mReorder.setVisibility(View.VISIBLE);
        }

        // The click toggles the selection at the holder's adapter position, which a move or removal
        // keeps current. It uses the bind-time position for the course lookup, but reports
        // holder.getLayoutPosition() to the listener.
        baseViewHolder.mLayoutCourse.setOnClickListener(new View.OnClickListener() { //클릭했을 때 넣을 로직
            @Override
            public void onClick(View view) {

                if(mSelectMode) { //선택모드
                    if(holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        setSelectItem(holder.getAdapterPosition(), baseViewHolder); //선택모드일때는 리스너와 셀렉이 동시에 안되고 하나만 적용되도록 함
                } else { // 선택모드가 아닐 떄
                    if(mListener!=null) {
                        CourseInfoData course = mCourseList.get(position);
                        mListener.onItemSelectedListener(holder.getLayoutPosition(), course.isCert, course.intRemainTime); //뷰 홀더가 가지고 있는 포지션을 보내줌
                    }
                }
            }
        });
        // 드레그 등록
        baseViewHolder.mReorder.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The drag starts on ACTION_DOWN, so no long press is needed. isDrag stays true
                // until ACTION_UP, or ACTION_CANCEL when the touch helper takes over the dragged
                // gesture. Returning true consumes the events so that they arrive here.
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Hands this holder to the touch helper, which then drives the move through
                    // its callback.
                    mItemTouchHelperExtension.startDrag(holder);
                    ((ItemBaseViewHolder)holder).isDrag = true;
                }else if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL){
                    ((ItemBaseViewHolder)holder).isDrag = false;
                }
                return true;
            }
        });

        // 스와이프 이벤트 등록
        ItemSwipeWithActionWidthViewHolder swipeViewHolder = (ItemSwipeWithActionWidthViewHolder)holder;
        swipeViewHolder.mActionViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on delete is ignored while this row's reorder handle is held down.
                if(mListener!=null && !((ItemSwipeWithActionWidthViewHolder)holder).isDrag)
                    mListener.onDeleteSelectedListener(holder.getLayoutPosition());
            }
        });
    }


    @Override
    public int getItemCount() {
        return mCourseList.size();
    }

    public void setOnSelectedListener(CourseAdapterListener callback) {
        this.mListener = callback;
    }

    /**
     * mCourseList is set in the constructor and never reassigned, so this check always passes. The
     * same list instance is cleared and refilled, so a list obtained from getCourseList sees the
     * new contents. Every flag is reset to false. Nothing is notified here; updateList does that.
     */
    public void setCourseList(List<CourseInfoData> courseList) {
        if(mCourseList != null) {
            mCourseList.clear();
            mCourseList.addAll(courseList);
        }
        mSelectedList.clear();
        for(int i=0;i<mCourseList.size();i++)
            mSelectedList.add(false);
    }

    public void updateList(List<CourseInfoData> list) { //change 될때 새로고침 시킬 함수
        setCourseList(list);
        notifyDataSetChanged();
    }

    public ArrayList<CourseInfoData> getCourseList() {
        // The cast holds because the constructor creates an ArrayList. The caller gets the live
        // list, not a copy.
        return (ArrayList<CourseInfoData>) mCourseList;
    }

    public CourseInfoData getItem(int position) {
        return mCourseList.get(position);
    }

    public void setItemTouchHelperExtension(ItemTouchHelperExtension touchHelperExtension){
        mItemTouchHelperExtension = touchHelperExtension;
    }


    public void addItem(CourseInfoData course){
        mCourseList.add(course);
        // The new course goes at the end, unselected.
        notifyItemInserted(mCourseList.size()-1);
        mSelectedList.add(false);
    }

    public int addItem(int position, CourseInfoData course){
        // A position past the end is clamped to the end. For example, with 3 courses, position 7
        // inserts at 3 and returns 3. A negative position is not clamped, and List.add then throws
        // IndexOutOfBoundsException.
        if(position>mCourseList.size())
            position = mCourseList.size();

        mCourseList.add(position,course);
        notifyItemInserted(position);
        mSelectedList.add(position, false);
        return position;
    }

    public void removeItem(CourseInfoData course){
        // indexOf matches with equals and finds the first match. If no course matches, nothing
        // changes. A removal clears every selection, because setSelectedAll rebuilds the flags at
        // the new size.
        int position = mCourseList.indexOf(course);
        if(position>-1){
            mCourseList.remove(position);
            notifyItemRemoved(position);
            setSelectedAll(false);
        }
    }

    /**
     * Rebuilds the flags so there is exactly one per course, all set to the same value.
     */
    private void setSelectedAll(boolean isSetSelected){
        mSelectedList.clear();
        for (int i=0;i<mCourseList.size();i++){
            mSelectedList.add(isSetSelected);
        }
    }

    public void move(int fromPosition, int toPosition){
        // Collections.swap exchanges only the two elements. For example, swap(0,1) on [A,B,C]
        // gives [B,A,C].
        Collections.swap(mCourseList, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Leaves select mode and clears every flag, then rebinds all rows so the check marks and masks
     * disappear.
     */
    public void releaseSelectMode(){
        setSelectedAll(false);
        mSelectMode = false;
        notifyDataSetChanged();
    }
    /**
     * Flags are not cleared, so selections survive turning select mode off and back on.
     */
    public void toggleSelectMode(){
        mSelectMode = !mSelectMode;
        notifyDataSetChanged();
    }

    /**
     * Returns the live flag list, so a caller's changes alter what rows show on the next bind.
     */
    public ArrayList<Boolean> getSelected() {
        return mSelectedList;
    }

    /**
     * Works as a select-all/none toggle and also forces select mode on. If any flag is true, all
     * are cleared: [true,false] becomes [false,false]. Otherwise all are set: [false,false]
     * becomes [true,true].
     */
    public void setSelectAll(){
        mSelectMode = true;
        if(mSelectedList.contains(true)) {
            setSelectedAll(false);
        } else {
            setSelectedAll(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify, so rows keep their current check mark and handle visibility until the
     * caller refreshes.
     */
    public void setSelectMode(boolean selectMode) {
        mSelectMode = selectMode;
    }
    public boolean getSelectMode() {
        return mSelectMode; }

    /**
     * Flips the flag and updates only this holder's mask, without rebinding the row, so the other
     * row views stay untouched.
     */
    private void setSelectItem(int position, ItemBaseViewHolder baseViewHolder){
        //선택모드일 때
        mSelectedList.set(position, !mSelectedList.get(position));
        if(mSelectedList.get(position)) { //선택된상태 / 셀렉 마스크 처리
            mSelectedList.set(position, true);
            baseViewHolder.mSelectMask.setVisibility(View.VISIBLE);
        } else { // 현재 선택이 안된거
            mSelectedList.set(position, false);
            baseViewHolder.mSelectMask.setVisibility(View.GONE);
        }
    }

    /**
     * Caches one row's views. isDrag is true while the reorder handle is held down.
     */
    class ItemBaseViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView ivCourseThumb;
        private TextView tvTeacher;
        private TextView tvCourseName;
        /** The course name's color from the layout, which an expired course replaces. */
        private ColorStateList courseNameColors;
        private TextView tvEndTime;
        boolean isDrag;

        View mLayoutCourse;
        View mLayoutExtension;
        View mReorder;
        View mSelectMode;
        View mSelectMask;

        ItemBaseViewHolder(View view) {
            super(view);
            //리소스 레이아웃 아이디 베이스 홀더에 등록
            ivCourseThumb = view.findViewById(R.id.iv_course_thumb);
            tvTeacher = view.findViewById(R.id.tv_teacher);
            tvCourseName = view.findViewById(R.id.tv_course_name);
            // Read once, before any bind, so it holds the layout's color that bind restores on
            // every row.
            courseNameColors = tvCourseName.getTextColors();
            tvEndTime = view.findViewById(R.id.tv_end_time);
            mLayoutCourse = view.findViewById(R.id.row_course);
            mLayoutExtension = view.findViewById(R.id.row_action);
            mReorder = view.findViewById(R.id.iv_reorder);
            mSelectMode = view.findViewById(R.id.select_mode);
            mSelectMask = view.findViewById(R.id.select_mask);
        }

        /**
         * There are three cases. A course whose isCert is false shows the no_expired text. A
         * certified course with intRemainTime above 0 shows normally. A certified course with 0 or
         * less gets a grayscale thumbnail and a light name. A courseImageResID above 0 is used
         * directly; otherwise Picasso loads courseImagePath as a file URI, with a placeholder.
         */
        void bind(CourseInfoData course) { //인터페이스 데이터에 적용
            // A recycled row drops an expired course's grayscale and light name first.
            ivCourseThumb.clearColorFilter();
            tvCourseName.setTextColor(courseNameColors);
            if(course.isCert){
                if(course.intRemainTime > 0) { // 남은 시간 값이 있다면 (있으면 표시하고 없으면 만료표시))
                    if (course.courseImageResID > 0) {
                        ivCourseThumb.setImageResource(course.courseImageResID);
                    } else {
                        Drawable placeholder = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_account_circle, null);
                        Picasso.with(mContext).load("file://" + course.courseImagePath).placeholder(placeholder).into(ivCourseThumb);
                    }
                    tvTeacher.setText(course.teacherName);
                    tvCourseName.setText(course.courseName);
                    // A "-" is shown if either the end time or the remain time is blank.
                    // Otherwise, for endTime "E" and remainTime "5", the text reads end_time + ":
                    // E " + remain_time + ": 5" + day.
                    if (!StringUtil.isNotBlank(course.endTime) || !StringUtil.isNotBlank(course.remainTime)) {
                        this.tvEndTime.setText("-");
                        } else  {
                        tvEndTime.setText(mContext.getString(R.string.end_time) + ": " + course.endTime + " " + mContext.getString(R.string.remain_time) + ": " + course.remainTime + mContext.getString(R.string.day));
                    }
                } else { // 없다면 이미지 그레이스케일 처리
                    if(course.courseImageResID > 0) {
                        ivCourseThumb.setImageResource(course.courseImageResID);
                    }else{
                        Drawable placeholder = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_account_circle, null);
                        Picasso.with(mContext).load("file://" + course.courseImagePath).placeholder(placeholder).into(ivCourseThumb);
                    }
                    // The filter belongs to the ImageView, not to the drawable, so it also covers
                    // the image Picasso delivers later.
                    setGrayScale(ivCourseThumb);

                    tvCourseName.setTextColor(ResourcesCompat.getColor(mContext.getResources(),
                            R.color.font_light, mContext.getTheme())); // 텍스트 가시성 조절

                    tvTeacher.setText(course.teacherName);
                    tvCourseName.setText(course.courseName);
                    if(!StringUtil.isNotBlank(course.endTime) || !StringUtil.isNotBlank(course.remainTime)){
                        this.tvEndTime.setText("-");
                    } else {
                        this.tvEndTime.setText(mContext.getString(R.string.end_time)+": "+course.endTime + " "+mContext.getString(R.string.remain_time)+": "+course.remainTime+mContext.getString(R.string.day));
                    }
                }
            } else {
                if(course.courseImageResID>0) {
                    ivCourseThumb.setImageResource(course.courseImageResID);
                } else {
                    Drawable placeholder = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.ic_account_circle, null);
                    Picasso.with(mContext).load("file://" + course.courseImagePath).placeholder(placeholder).into(ivCourseThumb);
                }
                this.tvTeacher.setText(course.teacherName);
                this.tvCourseName.setText(course.courseName);
                this.tvEndTime.setText(mContext.getString(R.string.no_expired));
            }
        }
    }

    /**
     * The row holder for swipes. The swipe's action width comes from the row_action view.
     */
    class ItemSwipeWithActionWidthViewHolder extends ItemBaseViewHolder implements Extension {
        View mActionViewDelete;
            ItemSwipeWithActionWidthViewHolder(View view){
                super(view);
                mActionViewDelete = view.findViewById(R.id.iv_action_delete);
            }

        @Override
        public float getActionWidth() {
            // Reads the measured width, which is 0 until the row has been laid out.
            return mLayoutExtension.getWidth();
        }
    }
    /**
     * Saturation 0 removes all color, giving a grayscale image. The filter stays on the view until
     * the next bind clears it.
     */
    private void setGrayScale(ImageView ivCourseThumb) {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        ColorMatrixColorFilter colorFilter =  new ColorMatrixColorFilter(colorMatrix);
        ivCourseThumb.setColorFilter(colorFilter); // thumbnail 색상
    }
}
