package kr.ixtevio.lib.zoneplayer;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context for the parts that have no other.
 */
public class IMGApplication extends Application {

    public static Context context;

    /** Port of the local HTTP server that serves downloaded files to the player. */
    public static int mZoneHttpDPort;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
