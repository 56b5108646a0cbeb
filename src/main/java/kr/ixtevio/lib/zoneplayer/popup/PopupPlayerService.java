package kr.ixtevio.lib.zoneplayer.popup;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.video.ExoPlayer2Activity;

/**
 * The window player: plays the data's mrl from its play time in a small window over other apps
 * (needs the overlay permission, which the callers check). "Full screen" hands the position back in
 * the data and returns to ExoPlayer2Activity with the action action_return_from_popup; "Close" stops it.
 */
public class PopupPlayerService extends Service {

    public static final String ACTION_RETURN_FROM_POPUP = "action_return_from_popup";

    /** Handed over by startService(Context, ZonePlayerData), as the players hand theirs on. */
    private static ZonePlayerData data;

    private WindowManager windowManager;
    private View popupView;
    private SimpleExoPlayer player;

    public void startService(Context context, ZonePlayerData zData) {
        data = zData;
        context.startService(new Intent(context, PopupPlayerService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (data == null || data.mrl == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        removePopup();
        showPopup();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removePopup();
        super.onDestroy();
    }

    private void showPopup() {
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        popupView = LayoutInflater.from(this).inflate(R.layout.popup_player_window, null);
        SurfaceView surfaceView = popupView.findViewById(R.id.surface_popup_player);
        popupView.findViewById(R.id.btn_popup_close).setOnClickListener(v -> stopSelf());
        popupView.findViewById(R.id.btn_popup_return).setOnClickListener(v -> returnToPlayer());

        // Two thirds of the screen wide, in the video's aspect when the player passed its size.
        int width = getResources().getDisplayMetrics().widthPixels * 2 / 3;
        surfaceView.getLayoutParams().height = data.videoWidth > 0 && data.videoHeight > 0
                ? width * data.videoHeight / data.videoWidth : width * 9 / 16;
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM | Gravity.END;
        windowManager.addView(popupView, params);

        long startMs = 0;
        try {
            startMs = Long.parseLong(data.playCurTime.trim()) * 1000L;
        } catch (NumberFormatException | NullPointerException e) {
            startMs = 0;
        }
        player = new SimpleExoPlayer.Builder(this).build();
        player.setVideoSurfaceView(surfaceView);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(data.mrl)), startMs);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    /** Back to the full player at the window's position, carried in the static data. */
    private void returnToPlayer() {
        data.playCurTime = Long.toString(player.getCurrentPosition() / 1000);
        ExoPlayer2Activity.setContentsData(data);
        startActivity(new Intent(this, ExoPlayer2Activity.class).setAction(ACTION_RETURN_FROM_POPUP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        stopSelf();
    }

    private void removePopup() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (popupView != null) {
            windowManager.removeView(popupView);
            popupView = null;
        }
    }
}
