/*
 * Runs the first-launch slide flow and adds each slide only when it is needed. A welcome slide
 * shows until the intro flag is set, an overlay slide shows while drawing over other apps is not
 * allowed, and a permission slide shows while the permissions checked by SplashActivity are
 * missing. The slide buttons open the overlay settings screen or the runtime permission request,
 * and a full grant of that request sets the intro flag in SettingsManager. Finishing the slides
 * hands off to MainActivity.
 */
package kr.ixtevio.zoneplayer;

import agency.tango.materialintroscreen.MaterialIntroActivity;
import agency.tango.materialintroscreen.MessageButtonBehaviour;
import agency.tango.materialintroscreen.SlideFragmentBuilder;
import agency.tango.materialintroscreen.animations.IViewTranslation;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.zoneplayer.slide.OverlayAlarmSlide;
import kr.ixtevio.zoneplayer.slide.PermissionAlarmSlide;

public class GuideActivity extends MaterialIntroActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private final int MY_PERMISSIONS_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enableLastSlideAlphaExitTransition(true);

        // The back button fades in with the page scroll, its alpha following the translation
        // percentage from 0 to 1.
        getBackButtonTranslationWrapper()
                .setEnterTranslation(new IViewTranslation() {

                    @Override
                    public void translate(View view, float percentage) {
                        view.setAlpha(percentage);
                    }
                });

        // The flag is set only after a full permission grant, so the welcome slide keeps appearing
        // on each launch until then.
        if (!SettingsManager.getCheckIntro(getApplicationContext())) {
            addSlide(new SlideFragmentBuilder()
                    .backgroundColor(R.color.purple_300)
                    .buttonsColor(R.color.purple_500)
                    .image(R.drawable.img_compass)
                    .title(getResources().getString(R.string.intro_0_title))
                    .description(getResources().getString(R.string.intro_0_description))
                    .build());
        }

        if (!checkOverlayPermission()) {
            addSlide(new OverlayAlarmSlide(),
                    new MessageButtonBehaviour(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showOverlayPermissionWindow();
                        }
                    }, getResources().getString(R.string.intro_1_button)));
        }

        if (!checkPermission()) {
            addSlide(new PermissionAlarmSlide(),
                    new MessageButtonBehaviour(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showGrantPermission();
                        }
                    }, getResources().getString(R.string.intro_2_button)));
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        startMainActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Starts true and turns false at the first denied result, e.g. grantResults
                // {GRANTED, DENIED} gives false. With an empty result array the loop does nothing,
                // and the length check below keeps the flag unset.
                boolean permissionGranted = true;
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        permissionGranted = false;
                        break;
                    }
                }

                if(grantResults.length > 0 && permissionGranted)
                    SettingsManager.setCheckIntro(getApplicationContext(), true);

                break;
            }
        }
    }

    public boolean checkOverlayPermission() {
        // Settings.canDrawOverlays exists from API 23; older versions count as allowed, so no
        // overlay slide is added there.
        return Build.VERSION.SDK_INT >= 23 ? (Settings.canDrawOverlays(getApplicationContext())) : true;
    }

    public void showOverlayPermissionWindow() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, 9999);
    }

    public boolean checkPermission() {
        return SplashActivity.checkPermissionWES(getApplicationContext());
    }

    private void showGrantPermission() {
        // Requests only while the permissions are still missing, so a tap after granting does
        // nothing.
        if (!SplashActivity.checkPermissionWES(getApplicationContext())){
            ActivityCompat.requestPermissions(this, SplashActivity.getPermissionsArrayWES(), MY_PERMISSIONS_REQUEST);
        }
    }

    private void startMainActivity() {
        // When Lib.checkVirtual() returns false the guide finishes with a toast and MainActivity
        // is not started.
        if(!Lib.checkVirtual()) {
            finish();
            Lib.toaster(getApplicationContext(), R.string.toast_detect_virtual);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
