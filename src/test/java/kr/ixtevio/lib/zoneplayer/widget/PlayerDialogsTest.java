/*
 * Shows each dialog fragment in a bare FragmentActivity and idles the main looper so the fragment
 * transaction commits and the AlertDialog exists. It then clicks a button or list item and idles
 * again so the listener runs. Every listener answer is appended as a string to one list, which
 * each test compares whole.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The dialogs answer their listener with the dialog id and the choice made. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDialogsTest {

	private FragmentActivity activity;
	/**
	 * PlayerDialog answers read "id,arg,which"; the lambdas below use "id:value" and
	 * "id=selected".
	 */
	private final ArrayList<String> answers = new ArrayList<>();
	private final BaseDialogListener listener = new BaseDialogListener() {
		public void onDialog(int dialogId, int arg, int which) { answers.add(dialogId + "," + arg + "," + which); }
	};

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
	}

	private AlertDialog show(DialogFragment dialog, String tag) {
		dialog.show(activity.getSupportFragmentManager(), tag);
		shadowOf(Looper.getMainLooper()).idle();
		// getDialog is non-null only after the idle above has committed the fragment.
		return (AlertDialog) dialog.getDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling lets the click's callbacks run before the test reads answers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playerDialogAnswersIdArgumentAndButton() {
		// End reached with a next lecture: next (0) and replay (-1).
		click(show(PlayerDialog.getInstance(3, 1, listener), "ZONEPLAYER_DIALOG"), AlertDialog.BUTTON_NEUTRAL);
		// Dialog id 3 and argument 1 come back unchanged with each button's value.
		click(show(PlayerDialog.getInstance(3, 1, listener), "ZONEPLAYER_DIALOG"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("[3,1,0, 3,1,-1]", answers.toString());
	}

	@Test
	public void editTextAndSingleChoiceDialogsAnswerTheirValue() {
		AlertDialog skip = show(EditTextDialog.getInstance(2, (id, value) -> answers.add(id + ":" + value)), "EDIT_TEXT_DIALOG");
		((EditText) ((ViewGroup) skip.findViewById(android.R.id.custom)).getChildAt(0)).setText(" 15 ");
		click(skip, AlertDialog.BUTTON_POSITIVE);

		// Id 2 with initial choice 0; the list holds three items.
		AlertDialog rotation = show(SingleChoiceDialog.getInstance(2, 0, (id, selected) -> answers.add(id + "=" + selected)), "SINGLE_CHOICE_DIALOG");
		ListView list = rotation.getListView();
		assertEquals(3, list.getCount());
		// Clicking position 1 answers selected = 1, giving "2=1".
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[2:15, 2=1]", answers.toString());
	}
}
