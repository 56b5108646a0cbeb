package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The players' seek bar: the served range seek bar in single-thumb mode (layout attribute
 * singleThumb), whose thumb shows the playing position (setCurrentValue) and is dragged to seek,
 * plus an A-B repeat section marked over the bar (setRepeatRange).
 */
public class RangeSeekBar<T extends Number> extends org.florescu.android.rangeseekbar.RangeSeekBar<T> {

	/** setRepeatRange results: the start A is set, the end B is set, the section is cleared. */
	public static final int REPEAT_START = 1002;
	public static final int REPEAT_END = 1003;
	public static final int REPEAT_CLEAR = 1001;
	/** setRepeatRange refusals: the section is shorter than MIN_REPEAT_MS, or B is not after A. */
	public static final int REPEAT_TOO_SHORT = -1;
	public static final int REPEAT_INVALID = -2;
	public static final int MIN_REPEAT_MS = 3000;

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);

		void onStopTrackingTouch(RangeSeekBar<?> bar, T value);
	}

	private OnRangeSeekBarChangeListener<T> mListener;
	private boolean mTouching;
	private int mRepeatStart = -1;
	private int mRepeatEnd = -1;
	private final Paint mRepeatPaint = new Paint();
	private float mEdge;

	public RangeSeekBar(Context context) {
		this(context, null);
	}

	public RangeSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNotifyWhileDragging(true);
		mRepeatPaint.setColor(0x80FFD54F);
		// The served bar keeps its values between two edges of 8dp plus half a thumb.
		mEdge = 8 * getResources().getDisplayMetrics().density + BitmapFactory.decodeResource(getResources(),
				org.florescu.android.rangeseekbar.R.drawable.seek_thumb_normal).getWidth() / 2f;
		// The served bar tells every change while the finger is down; the players hear them as
		// dragging, and the release separately through onStopTrackingTouch.
		super.setOnRangeSeekBarChangeListener(new org.florescu.android.rangeseekbar.RangeSeekBar.OnRangeSeekBarChangeListener<T>() {
			@Override
			public void onRangeSeekBarValuesChanged(org.florescu.android.rangeseekbar.RangeSeekBar<?> bar, T min, T max) {
				if (mTouching && mListener != null) {
					mListener.onRangeSeekBarValuesChanged(RangeSeekBar.this, min, max);
				}
			}
		});
	}

	public void setOnRangeSeekBarListener(OnRangeSeekBarChangeListener<T> listener) {
		mListener = listener;
	}

	/** Moves the thumb to the playing position, unless the user is dragging it. */
	@SuppressWarnings("unchecked")
	public void setCurrentValue(int value) {
		if (!mTouching) {
			setSelectedMaxValue((T) Integer.valueOf(value));
		}
	}

	/**
	 * One repeat button, three steps: the first call sets A at position, the second sets B
	 * (refused with REPEAT_INVALID when B is not after A, REPEAT_TOO_SHORT when the section is
	 * shorter than MIN_REPEAT_MS; A stays), the third clears the section.
	 */
	public int setRepeatRange(int position) {
		if (mRepeatStart < 0) {
			mRepeatStart = position;
			invalidate();
			return REPEAT_START;
		}
		if (mRepeatEnd < 0) {
			if (position <= mRepeatStart) {
				return REPEAT_INVALID;
			}
			if (position - mRepeatStart < MIN_REPEAT_MS) {
				return REPEAT_TOO_SHORT;
			}
			mRepeatEnd = position;
			invalidate();
			return REPEAT_END;
		}
		mRepeatStart = mRepeatEnd = -1;
		invalidate();
		return REPEAT_CLEAR;
	}

	/** A new stream: the thumb goes back and the repeat section is dropped. */
	@Override
	public void resetSelectedValues() {
		mRepeatStart = mRepeatEnd = -1;
		super.resetSelectedValues();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// The served bar is pressed while its thumb is held; a release of the thumb is a seek.
		boolean thumbReleased = action == MotionEvent.ACTION_UP && isPressed();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouching = true;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mTouching = false;
		}
		boolean handled = super.onTouchEvent(event);
		if (thumbReleased && mListener != null) {
			mListener.onStopTrackingTouch(this, getSelectedMaxValue());
		}
		return handled;
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		double min = getAbsoluteMinValue().doubleValue();
		double span = getAbsoluteMaxValue().doubleValue() - min;
		if (mRepeatStart < 0 || span <= 0) {
			return;
		}
		float width = getWidth() - 2 * mEdge;
		float a = mEdge + (float) ((mRepeatStart - min) / span) * width;
		float b = mRepeatEnd < 0 ? a + 4 : mEdge + (float) ((mRepeatEnd - min) / span) * width;
		canvas.drawRect(a, getHeight() / 3f, b, getHeight() * 2 / 3f, mRepeatPaint);
	}
}
