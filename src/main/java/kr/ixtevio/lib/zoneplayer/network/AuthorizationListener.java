package kr.ixtevio.lib.zoneplayer.network;

/**
 * Gets each answer of the authorization server (JSON or plain text), on a background thread.
 */
public interface AuthorizationListener {

	void onAuthorization(String result);
}
