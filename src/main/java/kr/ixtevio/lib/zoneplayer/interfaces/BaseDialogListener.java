package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Result of PlayerDialog: the dialog id, the argument it was opened with and the button (1 positive, -1 negative, 0 neutral).
 */
public interface BaseDialogListener {
	void onDialog(int dialogId, int arg, int which);
}
