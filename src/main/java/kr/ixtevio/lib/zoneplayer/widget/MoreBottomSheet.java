/*
 * Shows two labelled lines of text in a Material bottom sheet, building its view in code rather
 * than from a layout. getInstance stores both strings in the arguments Bundle, onCreateView reads
 * them back, and onDismiss reports the close to the listener.
 */
package kr.ixtevio.lib.zoneplayer.widget;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.interfaces.BottomSheetListener;

/**
 * Bottom sheet with the media information (e.g. the video size) and the player information
 * (app name and version). Closing it is told to BottomSheetListener.onBottomSheetListen(0, 0).
 */
public class MoreBottomSheet extends BottomSheetDialogFragment {

	private static final String KEY_MEDIA_INFO = "media_info";
	private static final String KEY_PLAYER_INFO = "player_info";

	private BottomSheetListener mListener;

	/**
	 * Either string may be null; because it is joined with +, it then appears as "null" after its
	 * label.
	 */
	public static MoreBottomSheet getInstance(String mediaInfo, String playerInfo, BottomSheetListener listener) {
		MoreBottomSheet sheet = new MoreBottomSheet();
		Bundle args = new Bundle();
		args.putString(KEY_MEDIA_INFO, mediaInfo);
		args.putString(KEY_PLAYER_INFO, playerInfo);
		sheet.setArguments(args);
		sheet.mListener = listener;
		return sheet;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16dp converted to pixels; for example, at density 3.0 the padding is 48 px on every
		// side.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		addLine(layout, getString(R.string.more_sheet_media_info) + ": " + getArguments().getString(KEY_MEDIA_INFO));
		addLine(layout, getString(R.string.more_sheet_player_info) + ": " + getArguments().getString(KEY_PLAYER_INFO));
		return layout;
	}

	private void addLine(LinearLayout layout, String text) {
		TextView line = new TextView(getContext());
		line.setText(text);
		// With one argument, setTextSize takes the size in sp units.
		line.setTextSize(16);
		layout.addView(line);
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		// The base dismissal runs first, and the listener hears of the close afterwards with both
		// codes 0, whatever closed the sheet.
		super.onDismiss(dialog);
		if (mListener != null) {
			mListener.onBottomSheetListen(0, 0);
		}
	}
}
