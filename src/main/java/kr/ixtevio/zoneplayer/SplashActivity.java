/*
 * Sends the user on to the main screen or to the guide screen each time this activity starts. If
 * the intro-check setting is set, it goes straight to MainActivity. Otherwise it goes to
 * MainActivity only when both the media permissions and the overlay permission are granted, and to
 * GuideActivity if either is missing. checkPermissionWES and getPermissionsArrayWES pick the same
 * permissions by API level, so the two must be changed together.
 */
package kr.ixtevio.zoneplayer;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends MaterialIntroActivity {

    @Override
    protected void onStart(){
        super.onStart();
        // When the intro has been checked, the permission checks are skipped. TaskStackBuilder
        // starts the target as the root of a fresh task, replacing the current one.
        if (SettingsManager.getCheckIntro(getApplicationContext())) {
            TaskStackBuilder.create(this).addNextIntent(new Intent(this, MainActivity.class)).startActivities();
        } else {
            if(checkPermission() && checkOverlayPermission()){
                TaskStackBuilder.create(this).addNextIntent(new Intent(this, MainActivity.class)).startActivities();
            } else {
                TaskStackBuilder.create(this).addNextIntent(new Intent(this, GuideActivity.class)).startActivities();
            }
        }
    }

    public boolean checkOverlayPermission(){
        // Overlay permission is a runtime grant only from API 23. Below that, the method returns
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(getApplicationContext());
        }
        return true;
    }

    public boolean checkPermission() {
        return checkPermissionWES(getApplicationContext());
    }

    public static boolean checkPermissionWES(Context context){
        boolean result = true;
        // From API 19 through 32 neither branch runs, so result stays true and no permission is
        // checked.
        if(android.os.Build.VERSION.SDK_INT<19) {
            result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
        } else if (android.os.Build.VERSION.SDK_INT >= 33) {
            result = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    public static String[] getPermissionsArrayWES() {
        // Mirrors the branches of checkPermissionWES. From API 19 through 32 the list stays empty,
        // so the returned array has length 0.
        List<String> permissionArray = new ArrayList();
        if(android.os.Build.VERSION.SDK_INT<19){
            permissionArray.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }else if(Build.VERSION.SDK_INT>=33){
            permissionArray.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissionArray.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissionArray.add(Manifest.permission.READ_MEDIA_AUDIO);
        }

        return permissionArray.toArray(new String[permissionArray.size()]);
    }
}
