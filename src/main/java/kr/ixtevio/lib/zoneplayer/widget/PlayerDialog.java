/*
 * Builds the players' modal message dialogs from three values kept in a Bundle: an id, an int arg
 * and an optional message. onCreateDialog takes the given message or the id's default text, then
 * picks the buttons by id. One shared click handler turns the pressed button into 1, -1 or 0 and
 * hands that code on together with the id and the arg. The dialog is not cancelable, so the back
 * key and taps outside it do not close it.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;

/**
 * The players' message dialogs, chosen by dialog id: 1 network warning, 2 finish, 3 end reached
 * (arg 1 = a next lecture exists), 4 error (arg = error code), 5 continue from the saved time,
 * 7 network change, 8 update required, 9 media error, 12 external display, 21 DRM error,
 * 26 screen capture, 42 overlay permission, 43 use-time limit. A given message replaces the
 * id's own text. The chosen button goes to BaseDialogListener.onDialog(id, arg, which) with
 * which 1 = positive, -1 = negative, 0 = neutral.
 */
public class PlayerDialog extends DialogFragment {

	private static final String KEY_ID = "dialog_id";
	private static final String KEY_ARG = "dialog_arg";
	private static final String KEY_MESSAGE = "dialog_message";

	private BaseDialogListener mListener;

	public static PlayerDialog getInstance(int dialogId, BaseDialogListener listener) {
		// The two shorter forms fill arg with 0 and message with null, so the id's default text is
		// used.
		return getInstance(dialogId, 0, null, listener);
	}

	public static PlayerDialog getInstance(int dialogId, int arg, BaseDialogListener listener) {
		return getInstance(dialogId, arg, null, listener);
	}

	public static PlayerDialog getInstance(int dialogId, int arg, String message, BaseDialogListener listener) {
		PlayerDialog dialog = new PlayerDialog();
		Bundle args = new Bundle();
		args.putInt(KEY_ID, dialogId);
		args.putInt(KEY_ARG, arg);
		args.putString(KEY_MESSAGE, message);
		dialog.setArguments(args);
		dialog.mListener = listener;
		return dialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id = getArguments().getInt(KEY_ID);
		final int arg = getArguments().getInt(KEY_ARG);
		String message = getArguments().getString(KEY_MESSAGE);
		// Only a null message falls back to the id's default text.
		if (message == null) {
			message = getDefaultMessage(id, arg);
		}
		// The players answer every one of these dialogs, so it closes only through a button.
		setCancelable(false);

		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int button) {
				// Maps the platform button constants to the listener's codes; for example,
				// BUTTON_NEGATIVE gives -1, and anything else, the neutral button included, gives
				// 0.
				int which = button == DialogInterface.BUTTON_POSITIVE ? 1 : button == DialogInterface.BUTTON_NEGATIVE ? -1 : 0;
				if (mListener != null) {
					mListener.onDialog(id, arg, which);
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.player_dialog_title)
				.setMessage(message);
		// Ids 4, 9, 12, 21, 26 and 43, and any unknown id, fall to the default case and get a
		// single OK button.
		switch (id) {
			case 1:
			case 2:
			case 7:
				builder.setPositiveButton(R.string.player_dialog_yes, click).setNegativeButton(R.string.player_dialog_no, click);
				break;
			case 3:
				builder.setPositiveButton(R.string.player_dialog_ok, click).setNegativeButton(R.string.player_dialog_replay, click);
				// Next appears only when arg is exactly 1, and pressing it arrives as which 0.
				if (arg == 1) {
					builder.setNeutralButton(R.string.player_dialog_next, click);
				}
				break;
			case 5:
				builder.setPositiveButton(R.string.player_dialog_resume, click).setNegativeButton(R.string.player_dialog_from_start, click);
				break;
			case 8:
				builder.setPositiveButton(R.string.player_dialog_update, click).setNegativeButton(R.string.player_dialog_cancel, click);
				break;
			case 42:
				builder.setPositiveButton(R.string.player_dialog_ok, click).setNegativeButton(R.string.player_dialog_cancel, click);
				break;
			default:
				builder.setPositiveButton(R.string.player_dialog_ok, click);
				break;
		}
		return builder.create();
	}

	/**
	 * Ids without a case here, 9 among them, get the media-error text.
	 */
	private String getDefaultMessage(int id, int arg) {
		switch (id) {
			case 1: return getString(R.string.player_dialog_network_warning);
			case 2: return getString(R.string.player_dialog_finish);
			case 3: return getString(R.string.player_dialog_end_reached);
			case 7: return getString(R.string.player_dialog_network_change);
			case 8: return getString(R.string.player_dialog_update_required);
			case 12: return getString(R.string.player_dialog_external_display);
			case 21: return getString(R.string.dialog_message_drm_error);
			case 26: return getString(R.string.player_dialog_capture);
			case 42: return getString(R.string.player_dialog_overlay_permission);
			case 43: return getString(R.string.dialog_use_time_limit);
			// The error code is passed as the format argument of the string resource, so its value
			// appears inside the message.
			case 4: return getString(R.string.player_dialog_error, arg);
			default: return getString(R.string.player_dialog_media_error);
		}
	}
}
