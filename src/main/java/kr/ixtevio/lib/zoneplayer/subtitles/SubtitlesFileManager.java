package kr.ixtevio.lib.zoneplayer.subtitles;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads remote subtitle files: a player's into the app's cache (cache/subtitles), where the
 * tracks read them in their charset and which is emptied when the player closes; the download
 * service's beside the downloaded lecture.
 */
public class SubtitlesFileManager {

	private final Context mContext;

	/** The players build it in a field initializer, before their base context is attached. */
	public SubtitlesFileManager(Context context) {
		mContext = context;
	}

	private File cacheDir() {
		return new File(mContext.getCacheDir(), "subtitles");
	}

	/** The cache file of url (one per URL). */
	public File createCacheFile(Context context, String url) {
		cacheDir().mkdirs();
		return new File(cacheDir(), Integer.toHexString(url.hashCode()) + ".smi");
	}

	/** Saves url into file: 0 when done, the HTTP status when the server refused, -1 on an error. */
	public int getSubtitlesFile(String url, File file) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				return status;
			}
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				ByteStreams.copy(in, out);
			}
			return 0;
		} catch (IOException | ClassCastException e) {
			e.printStackTrace();
			file.delete();
			return -1;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	public void deleteCacheFile() {
		File[] files = cacheDir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
