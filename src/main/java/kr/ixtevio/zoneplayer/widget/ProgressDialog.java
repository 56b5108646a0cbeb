/*
 * A DialogFragment that shows a non-cancelable spinner with a waiting message, built on the
 * platform ProgressDialog. Callers create it through getInstance, which stores the given state
 * integer in the fragment arguments. DIALOG_TAG gives a fixed tag string for showing the fragment
 * and finding it again.
 */
package kr.ixtevio.zoneplayer.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.zoneplayer.R;

public class ProgressDialog extends DialogFragment implements BaseInterface
{
    private static final String KEY_STATE = "state";
    public static final String DIALOG_TAG = "progress-dialog";

    /**
     * The state goes into the arguments rather than a constructor, so it survives re-creation. The
     * framework rebuilds fragments through the no-argument constructor and restores their
     * arguments.
     */
    public static ProgressDialog getInstance(int state)
    {
        ProgressDialog dialog = new ProgressDialog();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_STATE, state);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // The dialog is built from getActivity, so this runs only while the fragment is attached
        // to an activity.
        android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.dialog_message_waiting));
        progressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
        // Set on the fragment, which passes its own flag to the dialog once the dialog is shown.
        setCancelable(false);
        return progressDialog;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        super.onCancel(dialogInterface);
    }
}
