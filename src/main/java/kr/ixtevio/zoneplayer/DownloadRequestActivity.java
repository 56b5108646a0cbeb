/*
 * Receives a download link, stores its data string in default shared preferences, closes itself,
 * and reopens the app through its own download-working deep link. MainActivity then reads the
 * stored request, parses it and clears it.
 */
package kr.ixtevio.zoneplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URISyntaxException;

public class DownloadRequestActivity extends AppCompatActivity {

    /**
     * Preference key under which the pending download request URI string is kept until
     * MainActivity consumes it.
     */
    private final static String URL_DOWNLOAD_REQ = "url_download_req";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only marks the activity to close, so the task started next still reads
        // getIntent() and reaches the launch in onPostExecute.
        finish();

        new DownloadRequestAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later getDownloadReq in the same process sees the value.
     */
    public static void setDownloadReq(Context context, String string) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(URL_DOWNLOAD_REQ, string);
        editor.apply();
    }

    /**
     * Returns an empty string when nothing is stored, which MainActivity treats as no pending
     * request.
     */
    public static String getDownloadReq(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString(URL_DOWNLOAD_REQ, "");
    }

    /**
     * Builds "<player scheme>://<download-working host>" from string resources and launches it as
     * a browsable intent limited to this package, so MainActivity's host check routes it to the
     * download tab.
     */
    private void startMainActivity() {
        String infoUrl = String.format("%s://%s", getString(R.string.scheme_player), getString(R.string.host_download_working));
        Intent intent = null;
        try {
            intent = Intent.parseUri(infoUrl, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setPackage(getPackageName());
            startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    private class DownloadRequestAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Intent intent = getIntent();
            // Stores the complete data URI of the launching intent, which MainActivity later turns
            // back into an Intent with Intent.parseUri.
            DownloadRequestActivity.setDownloadReq(getApplicationContext(), intent.getDataString());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread after the store, so the deep link fires only
            // once the request is saved.
            startMainActivity();
        }
    }
}
