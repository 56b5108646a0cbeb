/*
 * Builds an alert dialog from values that getInstance stores in the fragment arguments.
 * onCreateDialog reads id, arg and message back and shows the given message, or else the text that
 * messageOf picks for the id. It adds a cancel button only for ids that isQuestion accepts. Each
 * button calls answer, which passes id, arg and the button value to the listener held in a plain
 * field. Because the dialog is not cancelable, the user can close it only with a button.
 */
package kr.ixtevio.zoneplayer.widget;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.interfaces.BaseDialogListener;
import kr.ixtevio.zoneplayer.R;

/**
 * The app's message and confirm dialogs, chosen by dialog id. The answer goes to the listener as
 * onDialog(id, arg, which), which is 1 for OK and 0 for cancel. A message given to getInstance
 * replaces the id's own text.
 */
public class CustomDialog extends DialogFragment {
    private static final String KEY_ID = "id", KEY_ARG = "arg", KEY_MESSAGE = "message";
    /**
     * The listener is kept only in this field, not in the arguments. A fragment the system
     * recreates therefore has a null listener, and answer drops its results.
     */
    private BaseDialogListener listener;

    public static CustomDialog getInstance(int id, BaseDialogListener listener) {
        // Uses arg 0 and no message.
        return getInstance(id, 0, null, listener);
    }

    public static CustomDialog getInstance(int id, int arg, BaseDialogListener listener) {
        return getInstance(id, arg, null, listener);
    }

    public static CustomDialog getInstance(int id, int arg, String message, BaseDialogListener listener) {
        CustomDialog dialog = new CustomDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ID, id);
        bundle.putInt(KEY_ARG, arg);
        // A null message is stored as well; onCreateDialog then falls back to messageOf(id).
        bundle.putString(KEY_MESSAGE, message);
        dialog.setArguments(bundle);
        dialog.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int id = requireArguments().getInt(KEY_ID);
        final int arg = requireArguments().getInt(KEY_ARG);
        String message = requireArguments().getString(KEY_MESSAGE);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.app_name)
                .setMessage(message != null ? message : getString(messageOf(id)))
                .setPositiveButton(android.R.string.ok, (d, w) -> answer(id, arg, 1));
        // For example, id 16 gets OK and cancel, while id 23 gets only OK and always reports 1.
        if (isQuestion(id)) {
            builder.setNegativeButton(android.R.string.cancel, (d, w) -> answer(id, arg, 0));
        }
        setCancelable(false);
        return builder.create();
    }

    private void answer(int id, int arg, int which) {
        if (listener != null) {
            listener.onDialog(id, arg, which);
        }
    }

    private static boolean isQuestion(int id) {
        switch (id) {
            case 1: case 16: case 27: case 28: case 29: case 33:
                return true;
            default:
                return false;
        }
    }

    /**
     * An id not listed here, such as 0, shows the use-time limit text.
     */
    private static int messageOf(int id) {
        switch (id) {
            case 1: return R.string.dialog_network_alert;
            case 16: return R.string.dialog_delete_selected;
            case 20: return R.string.dialog_invalid_certificate_term;
            case 23: return R.string.dialog_no_download;
            case 25: return R.string.toast_no_ext_storage;
            case 27: return R.string.dialog_confirm_delete_active;
            case 28: return R.string.dialog_confirm_delete_all_active;
            case 29: return R.string.dialog_confirm_delete;
            case 31: return R.string.dialog_unusable_space;
            case 32: return R.string.dialog_active_download_exists;
            case 33: return R.string.dialog_no_network;
            case 34: return R.string.dialog_media_mount_error;
            default: return R.string.dialog_use_time_limit;
        }
    }
}
