/*
 * Builds the settings screen from values stored in ConfigurationManager and writes each change
 * straight back. initView loads every preference into its switch or label, then registers this
 * fragment as the single click and checked-change listener. onClick and onCheckedChanged dispatch
 * by comparing the source view with the stored fields. List and numeric settings go through
 * dialogs whose results come back through the two onDialog overloads, keyed by request code.
 * Admin-only switches are looked up and wired only if the admin flag is set when the view is
 * built.
 */
package kr.ixtevio.zoneplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentFileManager;
import kr.ixtevio.lib.zoneplayer.gui.download.DownloadService4;
import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.interfaces.SingleChoiceDialogListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.lib.zoneplayer.widget.SingleChoiceDialog;
import kr.ixtevio.zoneplayer.IActivityListener;
import kr.ixtevio.zoneplayer.InterfaceDefine;
import kr.ixtevio.zoneplayer.MainActivity;
import kr.ixtevio.zoneplayer.R;
import kr.ixtevio.zoneplayer.widget.CustomDialog;

public class SettingsFragment extends Fragment implements IActivityListener, IntentDataDefine, BaseInterface, InterfaceDefine
		, View.OnClickListener
		, CompoundButton.OnCheckedChangeListener
		, SingleChoiceDialogListener
		, EditTextDialogListener
{

	private View layout_decoder;
	private View layout_skip_time;
	private View layout_rotation;

	private Switch sw_use_data;
	private TextView tv_decoder;
	private TextView tv_skip_time;
	private TextView tv_rotation;

	private Switch sw_play_end_alert;

	private Switch sw_download_status;
	private TextView tv_usable_size;
	private Switch sw_ext_sd;
	private Switch sw_subtitles_track;
	private Switch sw_window_player;
	private Switch sw_screen_off_play;
	private Switch sw_home_key_close;
	private Switch sw_debug;

	private Switch sw_miracast_allow;
	private Switch sw_capture_allow;
	private Switch sw_play_rate_4x;
	private Switch sw_drm_auth_ok;

	/**
	 * A single instance kept in a static field: getInstance creates it on the first call and
	 * returns that same object afterwards.
	 */
	private static SettingsFragment instance;

	public static SettingsFragment getInstance() {
		if(instance == null) instance = new SettingsFragment();
		return instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		return initView(inflater, container);
	}

	@Override
	public void onBackPressed() {
		// Back on this screen ends the app through the host; the cast requires the host to be a
		// MainActivity.
		if (getActivity() == null) return;
		MainActivity a = (MainActivity) getActivity();
		a.finishApplicationProcess();
	}

	@Override
	public void onClick(View v) {
		if (v == layout_decoder) {
			dialogDecoderSetting();
		}
		else if (v == layout_rotation) {
			dialogRotationSetting();
		}
		else if (v == layout_skip_time) {
			dialogSkipSetting();
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each switch maps to one stored flag. The admin switches stay null for non-admin users,
		// so their branches can never match.
		if (buttonView == sw_use_data) {
			ConfigurationManager.setAllowDataNetwork(getContext(), isChecked);
		}
		else if (buttonView == sw_play_end_alert) {
			ConfigurationManager.setPlayEndAlert(getContext(), isChecked);
		}
		else if (buttonView == sw_download_status) {
			ConfigurationManager.setUseDownloadNotification(getContext(), isChecked);
		}
		else if (buttonView == sw_ext_sd) {
			// Storage cannot change while a download is active, so the user gets a notice and the
			// switch goes back to its previous state. Because the state changes, setChecked calls
			// this method again with the reverted value.
			if (DownloadService4.getActiveDownload() != null) {
				dialogDownloadStatus();
				sw_ext_sd.setChecked(!isChecked);
			}
			else {
				// ContentFileManager decides whether the switch is possible. Only on success is
				// the choice saved, the manager re-initialized for the new location and the size
				// label refreshed. On failure the preference is forced off and the switch is
				// unchecked.
				if (ContentFileManager.getInstance(getActivity()).setUseExtSDCard(isChecked)) {
					ConfigurationManager.setUseExtSDCard(getContext(), isChecked);
					ContentFileManager.getInstance(getActivity()).initialize();
					setStorageSize();
				}
				else {
					ConfigurationManager.setUseExtSDCard(getContext(), false);
					if (getActivity() != null) {
						Lib.toaster(getActivity(), R.string.toast_no_ext_storage);
					}
					sw_ext_sd.setChecked(false);
				}
			}
		}
		else if (buttonView == sw_miracast_allow) {
			ConfigurationManager.setAllowMiracast(getContext(), isChecked);
		}
		else if (buttonView == sw_capture_allow) {
			ConfigurationManager.setAllowCapture(getContext(), isChecked);
		}
		else if (buttonView == sw_play_rate_4x) {
			ConfigurationManager.setAllowRate4x(getContext(), isChecked);
		}
		else if (buttonView == sw_drm_auth_ok) {
			ConfigurationManager.setAllowNonDRMAuth(getContext(), isChecked);
		}
		else if (buttonView == sw_subtitles_track) {
			ConfigurationManager.setSubtitlesTrack(getContext(), isChecked);
		}
		else if (buttonView == sw_window_player) {
			ConfigurationManager.setWindowPlayer(getContext(), isChecked);
		}
		else if (buttonView == sw_screen_off_play) {
			ConfigurationManager.setScreenOffPlay(getContext(), isChecked);
		}
		else if (buttonView == sw_home_key_close) {
			ConfigurationManager.setHomeKeyClose(getContext(), isChecked);
		}
		else if (buttonView == sw_debug) {
			ConfigurationManager.setDebug(getContext(), isChecked);
		}
	}

	@Override
	public void onDialog(int requestCode, String flag) {
		// Request code 2 from the text dialog carries the skip time in seconds. The input must
		// parse as an int within 5..60 inclusive: "abc", "3" and "75" each get their own toast,
		// while "30" is saved. The label shows the raw input, so "030" is saved as 30 but
		// displayed exactly as typed.
		if (requestCode == 2) {
			int second = 0;
			try {
				second = Integer.parseInt(flag);
			}
			catch (NumberFormatException err) {
				Lib.toaster(getContext(), R.string.value_actually);
				return;
			}
			// 5에서 60 사이만 가능
			if (second < 5) {
				Lib.toaster(getContext(), R.string.value_5sec_over);
				return;
			}
			if (second > 60) {
				Lib.toaster(getContext(), R.string.value_60sec_under);
				return;
			}
			ConfigurationManager.setFastSeekTime(getContext(), second);
			if (tv_skip_time != null) {
				tv_skip_time.setText(flag + getResources().getString(R.string.seconds));
			}
		}
	}

	@Override
	public void onDialog(int requestCode, int which) {
		// These request codes come from SingleChoiceDialog: 0 for the decoder, 2 for rotation.
		// Code 2 does not clash with the skip-time dialog, because that result arrives through the
		// String overload. which indexes the same arrays initView reads, so stored values must
		// stay within their bounds.
		if (requestCode == 0) {
			ConfigurationManager.setDecoderMode(getContext(), which);
			tv_decoder.setText(getResources().getStringArray(R.array.decoder_option)[which]);
		}
		else if (requestCode == 2) {
			ConfigurationManager.setRotation(getContext(), which);
			tv_rotation.setText(getResources().getStringArray(R.array.rotation_option)[which]);
		}
	}

	/**
	 * Each switch gets its stored state before its listener is attached, so the initial setChecked
	 * calls do not write back through onCheckedChanged.
	 */
	private View initView(LayoutInflater inflater, ViewGroup container) {
		View v = inflater.inflate(R.layout.fragment_settings, container, false);
		sw_use_data = v.findViewById(R.id.sw_use_data);
		layout_decoder = v.findViewById(R.id.layout_decoder);
		layout_skip_time = v.findViewById(R.id.layout_skip_time);
		layout_rotation = v.findViewById(R.id.layout_rotation);
		tv_decoder = v.findViewById(R.id.tv_decoder_option);
		tv_skip_time = v.findViewById(R.id.tv_skip_time);
		tv_rotation = v.findViewById(R.id.tv_rotation);
		sw_play_end_alert = v.findViewById(R.id.sw_play_end_alert);
		sw_download_status = v.findViewById(R.id.sw_download_notification);
		tv_usable_size = v.findViewById(R.id.tv_avail_size);
		sw_ext_sd = v.findViewById(R.id.sw_ext_sd);

		sw_use_data.setChecked(ConfigurationManager.getAllowDataNetwork(getContext()));
		sw_use_data.setOnCheckedChangeListener(this);
		layout_decoder.setOnClickListener(this);
		// The stored decoder mode and rotation are used directly as indexes into the option
		// arrays.
		tv_decoder.setText(getResources().getStringArray(R.array.decoder_option)[ConfigurationManager.getDecoderMode(getContext())]);

		layout_skip_time.setOnClickListener(this);
		tv_skip_time.setText(ConfigurationManager.getFastSeekTime(getContext()) + getResources().getString(R.string.seconds));

		layout_rotation.setOnClickListener(this);
		tv_rotation.setText(getResources().getTextArray(R.array.rotation_option)[ConfigurationManager.getRotation(getContext())]);

		sw_play_end_alert.setChecked(ConfigurationManager.getPlayEndAlert(getContext()));
		sw_play_end_alert.setOnCheckedChangeListener(this);
		sw_download_status.setChecked(ConfigurationManager.getUseDownloadNotification(getContext()));
		sw_download_status.setOnCheckedChangeListener(this);
		sw_ext_sd.setChecked(ConfigurationManager.getUseExtSDCard(getContext()));
		sw_ext_sd.setOnCheckedChangeListener(this);

		// tv_usable_size was already found above, so the storage label can be filled at this
		// point.
		setStorageSize();

		sw_subtitles_track = v.findViewById(R.id.sw_subtitles_track);
		sw_subtitles_track.setChecked(ConfigurationManager.getSubtitlesTrack(getContext()));
		sw_subtitles_track.setOnCheckedChangeListener(this);

		sw_window_player = v.findViewById(R.id.sw_window_player);
		sw_window_player.setChecked(ConfigurationManager.getWindowPlayer(getContext()));
		sw_window_player.setOnCheckedChangeListener(this);

		sw_screen_off_play = v.findViewById(R.id.sw_screen_off_play);
		sw_screen_off_play.setChecked(ConfigurationManager.getScreenOffPlay(getContext()));
		sw_screen_off_play.setOnCheckedChangeListener(this);

		sw_home_key_close = v.findViewById(R.id.sw_home_key_close);
		sw_home_key_close.setChecked(ConfigurationManager.getHomeKeyClose(getContext()));
		sw_home_key_close.setOnCheckedChangeListener(this);

		sw_debug = v.findViewById(R.id.sw_debug);
		sw_debug.setChecked(ConfigurationManager.getDebug(getContext()));
		sw_debug.setOnCheckedChangeListener(this);

		// The admin switches are looked up only inside this branch. For other users those fields
		// stay null and the admin layout keeps the visibility set in its layout file. A flag
		// change made elsewhere appears only when this view is built again.
		View admin = v.findViewById(R.id.layout_admin);
		if (ConfigurationManager.getIsAdmin(getContext())) {
			admin.setVisibility(View.VISIBLE);
			sw_miracast_allow = v.findViewById(R.id.sw_miracast_allow);
			sw_miracast_allow.setChecked(ConfigurationManager.getAllowMiracast(getContext()));
			sw_miracast_allow.setOnCheckedChangeListener(this);

			sw_capture_allow = v.findViewById(R.id.sw_capture_allow);
			sw_capture_allow.setChecked(ConfigurationManager.getAllowCapture(getContext()));
			sw_capture_allow.setOnCheckedChangeListener(this);

			sw_play_rate_4x = v.findViewById(R.id.sw_play_rate_4x);
			sw_play_rate_4x.setChecked(ConfigurationManager.getAllowRate4x(getContext()));
			sw_play_rate_4x.setOnCheckedChangeListener(this);

			sw_drm_auth_ok = v.findViewById(R.id.sw_drm_auth_ok);
			sw_drm_auth_ok.setChecked(ConfigurationManager.getAllowNonDRMAuth(getContext()));
			sw_drm_auth_ok.setOnCheckedChangeListener(this);
		}

		return v;
	}

	/**
	 * The label holds the storage kind, a line break, then usable and total space in GB. Bytes are
	 * divided by 1024³, so 32,212,254,720 usable bytes becomes 30 before Lib.formatFloat formats
	 * it.
	 */
	private void setStorageSize() {
		String status = "";
		if (ConfigurationManager.getUseExtSDCard(getContext())) {
			status = getString(R.string.settings_external_storage) + "\n";
		}
		else {
			status = getString(R.string.settings_internal_storage) + "\n";
		}
		if (tv_usable_size != null) {
			String all = getString(R.string.settings_usable) + " / " + getString(R.string.settings_total);
			tv_usable_size.setText(String.format("%s %s GB " + all + " %s GB", status,
					Lib.formatFloat(ContentFileManager.getInstance(getActivity()).getCurrentUsableSpace() /
							(1024.0f * 1024.0f * 1024.0f)),
					Lib.formatFloat(ContentFileManager.getInstance(getActivity()).getCurrentTotalSpace() /
							(1024.0f * 1024.0f * 1024.0f))));
		}
	}

	/**
	 * 디코더 세팅
	 */
	private void dialogDecoderSetting() {
		// Opens the decoder list with the stored mode pre-selected; the choice returns to
		// onDialog(int, int) with code 0.
		if (getActivity() == null) return;
		int selected = ConfigurationManager.getDecoderMode(getContext());
		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(0, selected, this);
		if (getFragmentManager() != null) {
			dialog.show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");
		}
	}

	private void dialogRotationSetting() {
		// Opens the rotation list with the stored value pre-selected; the choice returns to
		// onDialog(int, int) with code 2.
		if (getActivity() == null) return;
		int selected = ConfigurationManager.getRotation(getContext());
		SingleChoiceDialog dialog = SingleChoiceDialog.getInstance(2, selected, this);
		if (getFragmentManager() != null) {
			dialog.show(getFragmentManager(), "SINGLE_CHOICE_DIALOG");
		}
	}

	/**
	 * skip setting 빠른삽입 숫자 세팅
	 */
	private void dialogSkipSetting() {
		// Opens a text dialog with request code 2; its String result is checked in onDialog(int,
		// String).
		if (getActivity() == null) return;
		EditTextDialog dialog = EditTextDialog.getInstance(2, this);
		if (getFragmentManager() != null) {
			dialog.show(getFragmentManager(), "EDIT_TEXT_DIALOG");
		}
	}

	private void dialogDownloadStatus() {
		if (getActivity() == null) return;
		CustomDialog customDialog = CustomDialog.getInstance(38, 0, getString(R.string.unable_change_storage), null);
		// Shows the notice through the activity's support fragment manager rather than this
		// fragment's own.
		FragmentManager fm = getActivity().getSupportFragmentManager();
		customDialog.show(fm, "download-dialog");
	}

	@Override
	public void onFABListener(int id) {

	}

	@Override
	public void onFAMListener(boolean isOpened) {

	}

}
