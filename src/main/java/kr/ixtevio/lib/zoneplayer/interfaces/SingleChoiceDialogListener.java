package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * SingleChoiceDialog: the index of the item chosen.
 */
public interface SingleChoiceDialogListener {
	void onDialog(int dialogId, int selected);
}
