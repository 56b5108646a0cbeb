package kr.ixtevio.lib.zoneplayer.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text is drawn with a black outline under the fill, so that labels and
 * subtitles stay readable over any video frame.
 */
public class StrokeTextView extends TextView {

	private boolean mDrawingStroke;

	public StrokeTextView(Context context) {
		super(context);
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		ColorStateList fill = getTextColors();
		Paint paint = getPaint();
		// First pass: the outline in black; second pass: the text in its own colour on top.
		mDrawingStroke = true;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(getTextSize() / 8);
		setTextColor(Color.BLACK);
		super.onDraw(canvas);
		paint.setStyle(Paint.Style.FILL);
		setTextColor(fill);
		mDrawingStroke = false;
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		// setTextColor during onDraw asks for a new frame; the two passes must not loop.
		if (!mDrawingStroke) {
			super.invalidate();
		}
	}
}
