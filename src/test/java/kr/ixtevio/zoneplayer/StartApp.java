/*
 * Runs the app's own start path inside one Robolectric test. It first registers a binder for each
 * manifest service. It then repeatedly resolves the current intent to an activity class, sets that
 * activity up and runs the looper until it starts another, for at most ten activities. The last
 * screen's visible texts, any showing dialog and the latest toast go to standard output, and the
 * decor view is drawn into an ARGB bitmap saved as PNG.
 */
package kr.ixtevio.zoneplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start (not a test): starts the app as Android does. Without -Dlink the manifest's
 * launcher, with -Dlink=URI the activity the manifest resolves for ACTION_VIEW of that link. It
 * follows the activities started along the way, runs the main looper, prints the texts of the last
 * screen and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The link comes from a system property, and the empty default selects the launcher
        // intent.
        String link = System.getProperty("link", "");
        Intent intent;
        if (link.isEmpty()) {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } else {
            // Adding BROWSABLE means only filters that list that category match, as with a link
            // opened from a browser.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // Bound before any activity starts, so a bindService call made during onCreate already
        // receives the binder.
        bindServices(context);
        Activity last = null;
        // intent becomes, each round, the one the previous activity started. The step limit ends a
        // chain of activities that keeps starting more.
        for (int step = 0; intent != null && step < 10; step++) {
            Class<? extends Activity> activityClass = resolve(context, intent);
            System.out.println("start " + activityClass.getSimpleName() + " " + intent);
            last = Robolectric.buildActivity(activityClass, intent).setup().get();
            intent = runLooper(last);
        }
        // last stays null only when the first intent was null, that is, when the package has no
        // launch intent.
        if (last == null) {
            throw new IllegalStateException("no activity for " + intent);
        }
        System.out.println("screen " + last.getClass().getSimpleName() + (last.isFinishing() ? " (finished)" : ""));
        View root = last.getWindow().getDecorView();
        printTexts(root);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Bitmap.createBitmap rejects a zero width or height, so a decor view that was never laid
        // out still gets a one-pixel bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + png.getAbsolutePath());
    }

    /** As Android does, binding one of the manifest's services connects to the binder it hands out. */
    private static void bindServices(android.content.Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo service : info.services) {
            // asSubclass throws ClassCastException for a manifest entry that is not a Service.
            Class<? extends Service> serviceClass = Class.forName(service.name).asSubclass(Service.class);
            Intent bind = new Intent(context, serviceClass);
            // The service is created and onBind is called directly. Only a non-null binder is
            // registered with the application shadow, keyed by the bind intent's component.
            IBinder binder = Robolectric.buildService(serviceClass, bind).create().get().onBind(bind);
            if (binder != null) {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
            }
        }
    }

    /** The activity an intent starts: its component, or what the manifest's filters resolve. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(android.content.Context context, Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        // Without an explicit component, the package manager picks an activity from the manifest's
        // intent filters, with flags 0.
        if (component == null) {
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                throw new IllegalArgumentException("no activity in the manifest handles " + intent);
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        return (Class<? extends Activity>) Class.forName(component.getClassName());
    }

    /** Runs the main looper (and background tasks) for a while; returns the next activity started. */
    private static Intent runLooper(Activity activity) throws InterruptedException {
        // Up to 30 rounds, each advancing the looper clock by 200 ms and then sleeping 50 ms of
        // real time so background threads can post back. That comes to at most 6 s of looper time
        // and 1.5 s of waiting.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // Returns as soon as a started intent appears, so the remaining rounds are not run for
            // this activity.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void printTexts(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses are printed too, but empty texts are not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
