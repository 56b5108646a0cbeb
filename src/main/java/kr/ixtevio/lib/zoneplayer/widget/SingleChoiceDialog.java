/*
 * Shows a radio list in an AlertDialog whose items come from one of two string-array resources,
 * with the current choice checked. The id and the checked index travel in the arguments Bundle. A
 * tap closes the dialog at once and passes on the tapped index, so there is no OK step.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;

/**
 * A radio list: id 0 chooses the decoder (decoder_option), id 2 the screen rotation
 * (rotation_option). The item tapped goes to SingleChoiceDialogListener.onDialog(id, index).
 */
public class SingleChoiceDialog extends DialogFragment {

	private static final String KEY_ID = "dialog_id";
	private static final String KEY_CHECKED = "checked_index";

	private SingleChoiceDialogListener mListener;

	public static SingleChoiceDialog getInstance(int dialogId, int checkedIndex, SingleChoiceDialogListener listener) {
		SingleChoiceDialog dialog = new SingleChoiceDialog();
		Bundle args = new Bundle();
		args.putInt(KEY_ID, dialogId);
		// The index points into the chosen array; -1 checks no item.
		args.putInt(KEY_CHECKED, checkedIndex);
		dialog.setArguments(args);
		dialog.mListener = listener;
		return dialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id = getArguments().getInt(KEY_ID);
		// Every id other than 0 shows the rotation list, not only id 2.
		boolean decoder = id == 0;
		return new AlertDialog.Builder(getActivity())
				.setTitle(decoder ? R.string.single_choice_dialog_decoder : R.string.single_choice_dialog_rotation)
				.setSingleChoiceItems(decoder ? R.array.decoder_option : R.array.rotation_option,
						getArguments().getInt(KEY_CHECKED), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog is closed before the listener runs, and the index is
								// passed even when the already checked item is tapped again.
								dialog.dismiss();
								if (mListener != null) {
									mListener.onDialog(id, which);
								}
							}
						})
				.setNegativeButton(R.string.player_dialog_cancel, null)
				.create();
	}
}
