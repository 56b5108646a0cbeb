/*
 * Shows the app version, a store link, the device model, the OS release and the Android ID, and
 * hides a tap gesture that toggles a stored admin flag. Tapping the version opens a four-second
 * window held in isAdminModeTry and countAdminModeTryTouch. Further taps in that window go through
 * counting, which opens the code dialog once enough taps land. A long press on the version, or a
 * tap on the code-input view, opens the same dialog directly, and onDialog checks the entered
 * code.
 */
package kr.ixtevio.zoneplayer.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import kr.ixtevio.lib.zoneplayer.interfaces.EditTextDialogListener;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;
import kr.ixtevio.lib.zoneplayer.widget.EditTextDialog;
import kr.ixtevio.zoneplayer.IActivityListener;
import kr.ixtevio.zoneplayer.MainActivity;
import kr.ixtevio.zoneplayer.R;

public class InformationFragment extends Fragment implements View.OnClickListener
		, EditTextDialogListener
		, IActivityListener
{
	/**
	 * Returns null once the fragment is detached, which is why the handlers below test it before
	 * use.
	 */
	private androidx.fragment.app.FragmentActivity getLifecycleActivity() { return getActivity(); } // the fragment's activity

	View viewSendDeviceID;
	TextView tvVersion;

	public static InformationFragment getInstance() {
		return new InformationFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_information, null);

		tvVersion = v.findViewById(R.id.tv_version);
		TextView tvDeviceModel = v.findViewById(R.id.tv_model_name);
		TextView tvAndroidOSVersion = v.findViewById(R.id.tv_os_version);
		TextView tvAndroidID = v.findViewById(R.id.tv_android_id);

		String currentVersion = String.format(getResources().getString(R.string.information_version), Lib.getAppVersionName(getLifecycleActivity()));
		tvVersion.setText(currentVersion);
		tvVersion.setOnClickListener(this);
		// Skips the tap count and opens the code dialog with request code 1, the code onDialog
		// handles. Returning true consumes the long press, so no click follows.
		tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (getFragmentManager() != null) {
					EditTextDialog.getInstance(1, InformationFragment.this).show(getFragmentManager(), "EDIT_TEXT_DIALOG");
				}
				return true;
			}
		});

		TextView tvLatestVersion = v.findViewById(R.id.tv_latest_version);
		// Builds a market: link to this app's own package. LinkMovementMethod below is what makes
		// the anchor tappable.
		String href = "<a href=\"market://details?id=" + getLifecycleActivity().getPackageName() + "\">";
		String aLinkLatestVersion = href + getResources().getString(R.string.information_latest) + "</a>";
		tvLatestVersion.setText(Html.fromHtml(aLinkLatestVersion));
		tvLatestVersion.setMovementMethod(LinkMovementMethod.getInstance());



		tvDeviceModel.setText(Build.MODEL);

		tvAndroidOSVersion.setText(Build.VERSION.RELEASE);

		tvAndroidID.setText(Lib.getAndroidID(getLifecycleActivity()));

		viewSendDeviceID = v.findViewById(R.id.layout_send_device_id);
		viewSendDeviceID.setOnClickListener(this);

		TextView tvCodeInput = v.findViewById(R.id.tv_code_input);
		// The code-input view is optional in the layout, so it is wired only when found.
		if (tvCodeInput != null) {
			tvCodeInput.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getFragmentManager() != null) {
						EditTextDialog.getInstance(1, InformationFragment.this).show(getFragmentManager(), "EDIT_TEXT_DIALOG");
					}
				}
			});
		}

		return v;
	}

	@Override
	public void onBackPressed() {
		if (getLifecycleActivity() == null) return;
		MainActivity a = (MainActivity) getLifecycleActivity();
		a.finishApplicationProcess();
	}

	/**
	 * RESET_ADMIN_MODE is the Handler message id, RESET_TIME is the window in milliseconds, and
	 * OK_ADMIN_MODE is the number of taps after the first one that opens the dialog.
	 */
	final int RESET_ADMIN_MODE = 0;
	final int RESET_TIME = 4000;//4초 내로 클릭하기
	final int OK_ADMIN_MODE = 7;
	final String ADMIN_CODE = "YOUR_ADMIN_CODE";
	int countAdminModeTryTouch;
	boolean isAdminModeTry;
	Toast toastAdminMode;

	@Override
	public void onClick(View v) {
		if (v == tvVersion) {
			doAdminMode();
		}
		else if (v == viewSendDeviceID) {
            sendSMS();
		}
	}

	@Override
	public void onDialog(int requestCode, String flag) {
		// Accepts either the code Lib.getAdminCode derives from this device's Android ID or
		// ADMIN_CODE itself, and ignores anything else silently. A match toggles the flag, so a
		// valid code entered twice turns admin mode on and then off.
		if (requestCode == 1) {
			if (getLifecycleActivity() == null) {
				return;
			}
			String valid = Lib.getAdminCode(Lib.getAndroidID(getLifecycleActivity()), ADMIN_CODE);
			if (!StringUtil.equals(valid, flag) && !StringUtil.equals(ADMIN_CODE, flag)) {
				return;
			}

			if (ConfigurationManager.getIsAdmin(getLifecycleActivity())) {
				// 관리자 모드 해제
				ConfigurationManager.setIsAdmin(getContext(), false);
				Lib.toaster(getLifecycleActivity(), R.string.message_un_administrator);
			} else {
				// 관리자 모드
				ConfigurationManager.setIsAdmin(getContext(), true);
				Lib.toaster(getLifecycleActivity(), R.string.message_change_administrator);
			}
		}
	}

	/**
	 * Runs RESET_TIME after the first tap and clears both the window and the count. Later taps
	 * schedule nothing more, so the window is measured from the first tap.
	 */
	Handler resetAdminModeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == RESET_ADMIN_MODE) {
				isAdminModeTry = false;
				countAdminModeTryTouch = 0;
			}
		}
	};

	/**
	 * The first tap only opens the window and schedules the reset; counting starts with the second
	 * tap.
	 */
	private void doAdminMode() {
		if (isAdminModeTry) {
			counting();
		}
		else {
			isAdminModeTry = true;
			resetAdminModeHandler.sendEmptyMessageDelayed(RESET_ADMIN_MODE, RESET_TIME);
		}
	}

	private void counting() {
		if (getFragmentManager() == null) return;
		++countAdminModeTryTouch;

		// On the fourth tap the count is 3, so the toast reports 7 - 3 = 4 taps left. On the
		// eighth tap the count reaches 7 and the dialog opens. The count is not cleared here, so
		// each further tap before the reset opens the dialog again.
		if (countAdminModeTryTouch < OK_ADMIN_MODE) {
			// Cancels the previous toast so that only the latest countdown is on screen.
			if (toastAdminMode != null) {
				toastAdminMode.cancel();
				toastAdminMode = null;
			}
			String message = getResources().getString(R.string.message_admin_count_0)
					+
					(OK_ADMIN_MODE - countAdminModeTryTouch) + getResources().getString(R.string.message_admin_count_1);
			toastAdminMode = Toast.makeText(getLifecycleActivity(), message, Toast.LENGTH_SHORT);
			toastAdminMode.show();
		}
		else {
			if (toastAdminMode != null) {
				toastAdminMode.cancel();
				toastAdminMode = null;
			}
			EditTextDialog.getInstance(1, InformationFragment.this).show(getFragmentManager(), "EDIT_TEXT_DIALOG");
		}
	}

	/**
	 *  send sms
	 */
	void sendSMS() {
		if (getContext() == null) return;
		try
		{
			// Opens an SMS composer with the Android ID as the body and no recipient. Any failure,
			// such as no app handling sms:, is only printed.
			Uri uri = Uri.parse("sms:");
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", Lib.getAndroidID(getContext()));
			startActivity(it);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void toClipboardAndroidId() {
		if (getLifecycleActivity() == null) return;
		ClipboardManager cm = (ClipboardManager)getLifecycleActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm == null) return;
		cm.setPrimaryClip(ClipData.newPlainText("android-id", Lib.getAndroidID(getLifecycleActivity())));
	}

	@Override
	public void onFABListener(int id) {
		// nothing
	}

	@Override
	public void onFAMListener(boolean isOpened) {
		// nothing
	}
}
