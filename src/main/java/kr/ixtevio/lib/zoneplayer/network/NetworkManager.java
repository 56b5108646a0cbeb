package kr.ixtevio.lib.zoneplayer.network;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;

/**
 * HTTP GETs for the parser and the players, and the play authorization: while a lecture plays,
 * the authorization URL is asked at a fixed period, and told once more when playing ends.
 * An authorization request is a GET of the URL with the query
 * SiteID, UserID, PID, deviceinfo, mrl and mode ("auth" while playing, "end" at the end).
 */
public class NetworkManager {

	private Timer authTimer;

	public NetworkManager(Context context) {
	}

	/** The body of url as UTF-8 text, or null when the request fails. */
	public String httpGet(String url) {
		byte[] body = httpGetBytes(url);
		return body == null ? null : new String(body, StandardCharsets.UTF_8);
	}

	/** The body of url, or null when the request fails. */
	public byte[] httpGetBytes(String url) {
		SimpleHttpResponse response = HttpUtility.getInstance().get(url, null, null);
		return response == null ? null : response.getHttpResponseBody();
	}

	/**
	 * Asks authURL first after beginSeconds, then every periodSeconds (once only when the period
	 * is not positive), handing each answer to listener. A running authorization is replaced.
	 */
	public void startAuth(String authURL, String siteID, String userID, String pID, String deviceID, String mrl,
			final AuthorizationListener listener, long beginSeconds, long periodSeconds) {
		stopAuth();
		final String url = authURL;
		final HashMap<String, String> params = makeAuthParams(siteID, userID, pID, deviceID, mrl, "auth");
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				SimpleHttpResponse response = HttpUtility.getInstance().get(url, null, params);
				if (listener != null)
					listener.onAuthorization(response == null ? null
							: new String(response.getHttpResponseBody(), StandardCharsets.UTF_8));
			}
		};
		authTimer = new Timer("zoneplayer-auth", true);
		if (periodSeconds > 0)
			authTimer.schedule(task, Math.max(0, beginSeconds) * 1000, periodSeconds * 1000);
		else
			authTimer.schedule(task, Math.max(0, beginSeconds) * 1000);
	}

	public void stopAuth() {
		if (authTimer != null) {
			authTimer.cancel();
			authTimer = null;
		}
	}

	/** Tells authURL, on a background thread, that playing has ended. */
	public void sendAuthEnd(final String authURL, String siteID, String userID, String pID, String deviceID, String mrl) {
		final HashMap<String, String> params = makeAuthParams(siteID, userID, pID, deviceID, mrl, "end");
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpUtility.getInstance().get(authURL, null, params);
			}
		}, "zoneplayer-auth-end").start();
	}

	private static HashMap<String, String> makeAuthParams(String siteID, String userID, String pID, String deviceID,
			String mrl, String mode) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("SiteID", siteID);
		params.put("UserID", userID);
		params.put("PID", pID);
		params.put("deviceinfo", deviceID);
		params.put("mrl", mrl);
		params.put("mode", mode);
		return params;
	}
}
