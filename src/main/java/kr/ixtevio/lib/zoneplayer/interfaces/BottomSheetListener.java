package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * MoreBottomSheet: an event of the sheet (type) and its action.
 */
public interface BottomSheetListener {
	void onBottomSheetListen(int type, int action);
}
