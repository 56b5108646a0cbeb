/*
 * Shows a full-screen splash layout for about one second, then opens MainActivity with a fade, or
 * finishes with a toast when Lib.checkVirtual() returns false. The wait runs on a background
 * thread so the UI thread stays free, and the hand-off runs in onPostExecute on the UI thread.
 */
package kr.ixtevio.zoneplayer;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import kr.ixtevio.lib.zoneplayer.util.Lib;

public class IntroActivity extends AppCompatActivity implements InterfaceDefine {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        removeControlBar();

        new IntroAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void removeControlBar() {

        // Starts at 0, so below Jelly Bean no flags are set. Jelly Bean adds the stable layout,
        // hidden navigation and full-screen flags, and KitKat adds sticky immersive mode so bars
        // swiped into view hide again.
        int flags = 0;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    private class IntroAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // An interrupt cuts the wait short; the exception is printed and MainActivity
                // still opens.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            startMainActivity();
        }
    }

    private void startMainActivity() {
        if(!Lib.checkVirtual()) {
            finish();
            Lib.toaster(getApplicationContext(), R.string.toast_detect_virtual);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }
}
