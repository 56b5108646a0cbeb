/*
 * Builds a one-field AlertDialog inside a DialogFragment. The dialog id is kept in the arguments
 * Bundle, and the listener in a field set by getInstance. The id decides the title and, for id 2,
 * a numeric keyboard; OK reads the field once, trims it and passes the text on with the id.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;

/**
 * A dialog with one text field: id 1 asks for the admin code, id 2 for the skip time in seconds.
 * OK hands the text to EditTextDialogListener.onDialog(id, text); cancel hands on nothing.
 */
public class EditTextDialog extends DialogFragment {

	private static final String KEY_ID = "dialog_id";

	private EditTextDialogListener mListener;

	/**
	 * Use this factory rather than the constructor: it puts the id into the arguments that
	 * onCreateDialog reads, and it attaches the listener.
	 */
	public static EditTextDialog getInstance(int dialogId, EditTextDialogListener listener) {
		EditTextDialog dialog = new EditTextDialog();
		Bundle args = new Bundle();
		args.putInt(KEY_ID, dialogId);
		dialog.setArguments(args);
		dialog.mListener = listener;
		return dialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id = getArguments().getInt(KEY_ID);
		final EditText editText = new EditText(getActivity());
		editText.setSingleLine(true);
		// Any id other than 2 keeps free text input and gets the admin-code title.
		if (id == 2) {
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(id == 2 ? R.string.edit_text_dialog_skip_time : R.string.edit_text_dialog_admin_code)
				.setView(editText)
				.setPositiveButton(R.string.player_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							// The text is trimmed, so "  12 " arrives as "12" and an empty field
							// arrives as "".
							mListener.onDialog(id, editText.getText().toString().trim());
						}
					}
				})
				.setNegativeButton(R.string.player_dialog_cancel, null)
				.create();
	}
}
