/*
 * Drives the seek bar from the player layout through its repeat-section calls and through touch
 * events fed straight to onTouchEvent. The bar spans 1000 pixels over the values 0 to 60000. Each
 * test builds its own bar, so no state passes between them.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The players' seek bar, as the shared player layout makes it. */
@RunWith(RobolectricTestRunner.class)
public class RangeSeekBarTest {

	/**
	 * Inflates the whole player layout without a parent and takes the bar from it, so the bar
	 * carries that layout's attributes. Measuring at exactly 1000 pixels wide and laying it out
	 * gives the thumb and the touch code real coordinates.
	 */
	private RangeSeekBar<Integer> seekBar() {
		View screen = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_media_player_2, null);
		RangeSeekBar<Integer> bar = screen.findViewById(R.id.player_seek_bar);
		bar.setRangeValues(0, 60000);
		bar.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		bar.layout(0, 0, 1000, bar.getMeasuredHeight());
		return bar;
	}

	@Test
	public void repeatRangeSetsAThenBAndRefusesTooShortAndInvalidSections() {
		RangeSeekBar<Integer> bar = seekBar();
		// The first call, at 10000, is taken with one code. 8000 and 10000, at or before that
		// point, get -2. 11000, one second after it, gets -1. 20000 and 25000 then return two
		// further codes.
		assertEquals(1002, bar.setRepeatRange(10000));
		assertEquals(-2, bar.setRepeatRange(8000));
		assertEquals(-2, bar.setRepeatRange(10000));
		assertEquals(-1, bar.setRepeatRange(11000));
		assertEquals(1003, bar.setRepeatRange(20000));
		assertEquals(1001, bar.setRepeatRange(25000));
		// A new stream drops a half-set section.
		assertEquals(1002, bar.setRepeatRange(1000));
		// 5000 lies past the 1000 just set, yet after the reset it returns the first call's code
		// again.
		bar.resetSelectedValues();
		assertEquals(1002, bar.setRepeatRange(5000));
	}

	@Test
	public void draggingTheThumbTellsChangesThenTheReleasedValue() {
		RangeSeekBar<Integer> bar = seekBar();
		bar.setCurrentValue(30000);
		final ArrayList<String> heard = new ArrayList<>();
		bar.setOnRangeSeekBarListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> b, Integer min, Integer max) { heard.add("drag"); }
			public void onStopTrackingTouch(RangeSeekBar<?> b, Integer value) { heard.add("stop " + value); }
		});
		// With the thumb at 30000 of 60000, x 500 on the bar's vertical middle lands on it.
		float y = bar.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, y, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 700, y, 0));
		bar.setCurrentValue(100); // the player's clock does not move the thumb under the finger
		bar.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 750, y, 0));

		assertEquals("drag", heard.get(0));
		String last = heard.get(heard.size() - 1);
		// The released value must follow the finger at x 750, not the 100 set mid-drag. The
		// pixel-to-value mapping belongs to the bar, so only a value above 40000 is required.
		assertTrue(last, last.startsWith("stop ") && Integer.parseInt(last.substring(5)) > 40000);
		assertEquals(1, heard.stream().filter(s -> s.startsWith("stop")).count());

		// A tap beside the thumb is no seek.
		heard.clear();
		// x 100 lies far left of the thumb, so neither a change nor a stop is reported.
		bar.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_DOWN, 100, y, 0));
		bar.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, y, 0));
		assertTrue(heard.isEmpty());
	}
}
