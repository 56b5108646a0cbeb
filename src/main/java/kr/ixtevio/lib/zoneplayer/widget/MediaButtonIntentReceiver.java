package kr.ixtevio.lib.zoneplayer.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Hands media-button key presses and the "becoming noisy" broadcast (headset unplugged) to the
 * player that registered itself last. Only key-down events are handed on:
 * onMediaButtonTabbed(action, key action, key code, repeat count).
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	public interface HeadsetEventListener {
		void onMediaButtonTabbed(String action, int keyAction, int keyCode, int repeatCount);
	}

	private static HeadsetEventListener sListener;

	public static void setHeadsetEventListener(HeadsetEventListener listener) {
		sListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (sListener == null || action == null) {
			return;
		}
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
				sListener.onMediaButtonTabbed(action, event.getAction(), event.getKeyCode(), event.getRepeatCount());
			}
		} else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			sListener.onMediaButtonTabbed(action, 0, 0, 0);
		}
	}
}
