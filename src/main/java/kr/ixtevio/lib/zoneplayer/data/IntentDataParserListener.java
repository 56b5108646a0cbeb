package kr.ixtevio.lib.zoneplayer.data;

/**
 * Told by IntentDataParser when a link cannot be used (a negative code) or when the server or
 * the link sends a message instead of data.
 */
public interface IntentDataParserListener {

	void onParseFail(int code);

	void onParseMessage(int code, String message);
}
