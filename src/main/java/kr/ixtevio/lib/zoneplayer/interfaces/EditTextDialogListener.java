package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * EditTextDialog: the text entered when OK was chosen.
 */
public interface EditTextDialogListener {
	void onDialog(int dialogId, String value);
}
