/*
 * Keeps media playback running in a foreground service with a play/pause and close notification.
 * While it runs, it reports study progress to an LMS server at intervals, renews user
 * authorization and checks DRM permission. A caller calls startService on an instance, which
 * stores the player, the ZonePlayerData and the timing values in static fields and then starts the
 * service. The instance the system creates reads those statics when onStartCommand handles the
 * start action, and Timer tasks then count study seconds, weighted playback time and the farthest
 * position. A DRM or authorization refusal, the use-time limit or the end of playback stops the
 * service, and onDestroy sends a final close report, cancels the timers and releases the player.
 */
package kr.ixtevio.lib.zoneplayer.gui.video;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import kr.ixtevio.lib.zoneplayer.IMGApplication;
import kr.ixtevio.lib.zoneplayer.R;
import kr.ixtevio.lib.zoneplayer.data.BaseInterface;
import kr.ixtevio.lib.zoneplayer.data.BookmarkData;
import kr.ixtevio.lib.zoneplayer.data.IntentDataDefine;
import kr.ixtevio.lib.zoneplayer.data.ZonePlayerData;
import kr.ixtevio.lib.zoneplayer.gui.download.ContentsDatabase2;
import kr.ixtevio.lib.zoneplayer.network.AuthorizationListener;
import kr.ixtevio.lib.zoneplayer.network.NetworkManager;
import kr.ixtevio.lib.zoneplayer.util.ConfigurationManager;
import kr.ixtevio.lib.zoneplayer.util.HttpUtility;
import kr.ixtevio.lib.zoneplayer.util.Lib;
import kr.ixtevio.lib.zoneplayer.util.SimpleHttpResponse;
import kr.ixtevio.lib.zoneplayer.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerForegroundService extends Service implements IntentDataDefine, BaseInterface, AuthorizationListener {

    /**
     * Local contents database that stores study progress for downloaded files and the file's last
     * time on destroy; it is set in onCreate, so it is null until the system has created this
     * instance.
     */
    private ContentsDatabase2 db;
    /**
     * Id of the player notification; startNotification posts under it and stopService cancels it,
     * so both must use the same value.
     */
    public static final int NOTIFICATION_ID = 2048;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused by returning null.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        db = ContentsDatabase2.getInstance(getApplicationContext());
    }

    /**
     * Intent actions handled in onStartCommand; the notification buttons send the play-pause and
     * close actions back to this service.
     */
    private static final String ACTION_START = "play-foreground-service-play-start";
    private static final String ACTION_PLAY_PAUSE = "play-foreground-service-play-pause";
    private static final String ACTION_CLOSE = "play-foreground-service-close";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, such as one from a sticky restart, or a blank action does nothing, but
        // the sticky return value is still given.
        if (intent != null) {
            String action = intent.getAction();
            if (StringUtil.isNotBlank(action)) {
                switch (action) {
                    case ACTION_START:
                        // The three start steps are posted to the same handler, so they run in
                        // this order on its thread: enter the foreground, show the player
                        // notification, then start the report, auth and DRM timers.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Notification notification = null;
                                // On Android O and later a notification must name a channel, so
                                // the service channel is created first; older releases get a bare
                                // Notification, which is set to high priority from JELLY_BEAN_MR2
                                // on.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    createNotificationChannel();
                                    notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.service_channel_id))
                                            .setOngoing(true)
                                            .setSmallIcon(R.drawable.ic_graphic_eq_white)
                                            .setContentTitle(getString(R.string.notification_sound_mode_text))
                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setCategory(Notification.CATEGORY_SERVICE)
                                            .build();
                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    notification = new Notification();
                                    notification.priority = Notification.PRIORITY_HIGH;
                                } else {
                                    notification = new Notification();
                                }
                                // startId serves as the foreground notification id, which is a
                                // different id from the NOTIFICATION_ID used for the player
                                // notification.
                                startForeground(startId, notification);
                            }
                        });
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // player is static and set by startService; if the service was
                                // started without that call it is null and no player notification
                                // is shown.
                                if (player != null) {
                                    startNotification(player.getPlayWhenReady());
                                }
                            }
                        });
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Each reporting channel starts only when both its URL and its
                                // interval text are present; interval text that is not a number
                                // leaves the value at 0.
                                if (StringUtil.isNotBlank(data.lmsURL) && StringUtil.isNotBlank(data.lmsTime)) {
                                    int lmsTime = 0;
                                    try {
                                        lmsTime = Integer.parseInt(data.lmsTime.trim());
                                    } catch (NumberFormatException e) {
                                    }
                                    // The LMS interval is both the first delay and the period, in
                                    // seconds: with lmsTime "60" the first report goes after 60 s
                                    // and then every 60 s, while 0 makes startLMSSend schedule
                                    // nothing.
                                    startLMSSend(lmsTime, lmsTime);
                                    // The study and rate counters start whenever LMS reporting is
                                    // configured, even when the interval parsed to 0.
                                    startStudyTimer();
                                    startRateTimer();
                                }
                                if (StringUtil.isNotBlank(data.authURL) && StringUtil.isNotBlank(data.authTime)) {
                                    int authTime = 0;
                                    try {
                                        authTime = Integer.parseInt(data.authTime.trim());
                                    } catch (NumberFormatException e) {
                                    }
                                    // Authorization begins at offset 0 with the parsed interval,
                                    // and results come back through onAuthorization on this
                                    // service.
                                    startAuth(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(getApplicationContext()), data.mrl, 0, authTime);
                                }
                                if (StringUtil.isNotBlank(data.drmURL) && StringUtil.isNotBlank(data.drmTime)) {
                                    int drmTime = 0;
                                    try {
                                        drmTime = Integer.parseInt(data.drmTime.trim());
                                    } catch (NumberFormatException e) {
                                    }
                                    // Schedules the DRM check task.
                                    startDRMSend(5, drmTime);
                                }
                            }
                        });
                        break;
                    case ACTION_PLAY_PAUSE:
                        if (player != null) {
                            // Toggles playWhenReady, then redraws the notification so its button
                            // shows pause while playing and play while paused.
                            if (player.getPlayWhenReady()) {
                                player.setPlayWhenReady(false);
                            } else {
                                player.setPlayWhenReady(true);
                            }
                            startNotification(player.getPlayWhenReady());
                        }
                        break;
                    case ACTION_CLOSE:
                        // This is this class's stopService, which also cancels the player
                        // notification.
                        stopService(getApplicationContext());
                        break;
                }
            }
        }
        // Sticky compatibility mode lets the system recreate the service after it is killed, with
        // no promise of a new start command; any later call with a null intent is ignored above.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The close report must be sent before the player is released, because startSingleLMSSend
        // reads playWhenReady on this thread and receives duration and position as arguments
        // before its worker starts.
        if (player != null)
            startSingleLMSSend("close", player.getDuration(), player.getCurrentPosition());
        // Timers and the authorization session are stopped next; stopAuth also sends an end notice
        // built from data.
        stopLMSSend();
        stopAuth();
        stopDRMSend();
        stopStudyTimer();
        stopRateTimer();
        // Stops and releases the shared player, then clears the static so later null checks see no
        // player.
        if (player != null) {
            player.setPlayWhenReady(false);
            player.stop(true);
            player.release();
            player = null;
        }
        // Records the file's last time in the local database.
        if (data != null)
            db.saveFileLastTime(data.fileID);
    }

    /**
     * Registers the service channel with no importance and public lock-screen visibility; it is
     * called before each notification is built on Android O and later.
     */
    private void createNotificationChannel() {
        CharSequence name = getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(getString(R.string.service_channel_id), name, NotificationManager.IMPORTANCE_NONE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Static layout rebuilt on every createCustomNotification call; it holds the title, the
     * play/pause icon and the button intents.
     */
    private static RemoteViews notificationLayout;

    /**
     * Both buttons send an explicit intent back to this service that differs only in action, so
     * with request code 0 each still gets its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes
     * an existing one. The icon follows isPlayWhenReady, so true shows the pause icon. data must
     * be set.
     */
    private Notification createCustomNotification(boolean isPlayWhenReady) {
        Intent playPauseIntent = new Intent(getApplicationContext(), PlayerForegroundService.class);
        playPauseIntent.setAction(ACTION_PLAY_PAUSE);
        PendingIntent playPausePendingIntent = null;
        // Android S and later require every PendingIntent to state its mutability, so the flag is
        // added only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            playPausePendingIntent = PendingIntent.getService(getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            playPausePendingIntent = PendingIntent.getService(getApplicationContext(), 0, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Intent closeIntent = new Intent(getApplicationContext(), PlayerForegroundService.class);
        closeIntent.setAction(ACTION_CLOSE);
        PendingIntent closePendingIntent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            closePendingIntent = PendingIntent.getService(getApplicationContext(), 0, closeIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            closePendingIntent = PendingIntent.getService(getApplicationContext(), 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_sound_mode);
        // A blank title is shown as an empty string.
        notificationLayout.setTextViewText(R.id.tv_title, StringUtil.isNotBlank(data.playTitle) ? data.playTitle : "");
        notificationLayout.setImageViewResource(R.id.view_play_pause, isPlayWhenReady ? R.drawable.baseline_pause_circle_outline_white : R.drawable.baseline_play_circle_outline_white);
        notificationLayout.setOnClickPendingIntent(R.id.view_play_pause, playPausePendingIntent);
        notificationLayout.setOnClickPendingIntent(R.id.view_close, closePendingIntent);

        Notification notification = null;
        // Both branches build on the player channel id, which startNotification registers before
        // notify; before Lollipop a different small icon drawable is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            // setOngoing keeps the notification from being swiped away, and setOnlyAlertOnce stops
            // repeated updates under the same id from alerting again.
            notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.player_channel_id))
                    .setSmallIcon(R.drawable.ic_graphic_eq_white)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(notificationLayout)
                    .setContent(notificationLayout)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(getApplicationContext(), getString(R.string.player_channel_id))
                    .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_graphic_eq_white : R.drawable.baseline_graphic_eq_white)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(notificationLayout)
                    .setContent(notificationLayout)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .build();
        }
        return notification;
    }

    /**
     * Posts or replaces the player notification under NOTIFICATION_ID, so each play/pause change
     * updates the same notification in place.
     */
    private void startNotification(boolean isPlayWhenReady) {
        final Notification notification = createCustomNotification(isPlayWhenReady);
        NotificationManager notificationManager = (NotificationManager)IMGApplication.context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Makes sure the player channel exists before notify on Android O and later.
                notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.player_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    /**
     * These fields are static, so values handed over by startService on one instance are visible
     * to the instance the system creates for onStartCommand and to every timer task.
     */
    private static ZonePlayerData data;
    /**
     * Playback speed multiplier that weights the rate timer.
     */
    private static float playBackRate;
    private static ExoPlayer player;
    private static AdaptiveTrackSelection.Factory videoTrackSelectionFactory;
    private static DefaultTrackSelector trackSelector;
    /**
     * studyTime at the last LMS report; the difference is sent as betweenTime, and then this is
     * moved up to studyTime.
     */
    private static long previousStudyTime;

    /**
     * Study seconds, counted once a second while playing; the value starts from data.studyTime.
     */
    private static long studyTime;
    /**
     * Farthest position reached, in milliseconds, since reports divide it by 1000; it starts from
     * data.progressTime and advances only when it starts above 0.
     */
    private static long maxTime;

    /**
     * Bound to the looper of the constructing thread; Timer tasks post toasts, notification
     * updates and stops through it so that work runs on that thread instead of a Timer thread.
     */
    private Handler handler = new Handler();

    private final Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // When playback ends, the service is stopped after one second, which leads to
            // onDestroy and its final close report.
            if (playbackState == Player.STATE_ENDED) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopService(IMGApplication.context);
                    }
                }, 1000);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onSeekProcessed() {
        }
    };

    /**
     * Stores the playback state in the static fields, attaches the end-of-playback listener to the
     * player and then starts the service with ACTION_START. data.studyTime and data.progressTime
     * must hold decimal integers, or Long.parseLong throws before the service is started. Each
     * call adds the listener again.
     */
    public void startService(Context context, ZonePlayerData zonePlayerData, float playBackRate, long previousStudyTime, ExoPlayer player, AdaptiveTrackSelection.Factory factory, DefaultTrackSelector trackSelector) {
        Intent intent = new Intent(context, PlayerForegroundService.class);
        intent.setAction(ACTION_START);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.data = zonePlayerData;
        this.playBackRate = playBackRate;
        this.player = player;
        this.videoTrackSelectionFactory = factory;
        this.trackSelector = trackSelector;
        this.previousStudyTime = previousStudyTime;
        this.studyTime = Long.parseLong(this.data.studyTime);
        this.maxTime = Long.parseLong(this.data.progressTime);
        this.player.addListener(playerEventListener);
        context.startService(intent);
    }

    /**
     * Stops the service through the given context and cancels the player notification; the
     * service's onDestroy then sends the close report and releases the player.
     */
    public void stopService(Context context) {
        context.stopService(new Intent(context, PlayerForegroundService.class));
        NotificationManager notificationManager = (NotificationManager)IMGApplication.context.getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Pauses only when playing, so a call while paused leaves the notification alone; the redraw
     * is posted because callers can run on Timer threads.
     */
    void pausePlay() {
        if (player != null && player.getPlayWhenReady()) {
            player.setPlayWhenReady(false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    startNotification(false);
                }
            });
        }
    }

    /**
     * Periodic LMS report timer; startLMSSend replaces it on each call.
     */
    private Timer timerLMS;
    /**
     * Timer for the one-shot DRM check.
     */
    private Timer timerDRM;
    private static final int PERIOD_RATE_TIME = 400;
    /**
     * The rate timer ticks every 400 ms, so each tick adds 400/1000 = 0.4 s to the normal time and
     * 0.4 s times the playback rate to the weighted time.
     */
    private static final float UNIT_RATE_TIME = PERIOD_RATE_TIME / 1000f;
    /**
     * False until the first periodic report, which sends mode "start"; every later report sends
     * "play".
     */
    boolean isStartLms;
    private Timer mTimerRateTime;

    /**
     * A period of 0 means LMS reporting is off, and nothing is scheduled. Any existing timer is
     * cancelled first so only one report loop runs. Periods under 10 s are raised to 10 s while
     * the delay is kept: for lmsTime "5" the first report goes at 5 s, then every 10 s.
     */
    private void startLMSSend(long delayTime, long periodTime) {
        if (periodTime == 0) return;

        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
        timerLMS = new Timer();
        if (periodTime < 10) periodTime = 10;
        timerLMS.schedule(new LMSTimerTask2(), delayTime * 1000, periodTime * 1000);
    }

    private void stopLMSSend() {
        if (timerLMS != null) {
            timerLMS.cancel();
            timerLMS = null;
        }
    }

    /**
     * Runs on the Timer thread for each periodic report. It saves progress locally, then either
     * enforces the use-time limit or sends an LMS GET with the position, progress, study and rate
     * counters.
     */
    class LMSTimerTask2 extends TimerTask {
        @Override
        public void run() {
            // Skips the tick if the data, the LMS URL or the player is gone.
            if (data == null || StringUtil.isBlank(data.lmsURL) || player == null) {
                return;
            }
            final long duration = player.getDuration();
            final long current = player.getCurrentPosition();
            final String isplay = player.getPlayWhenReady() ? "1" : "0";
            if (data != null) {
                // The local save converts player milliseconds and maxTime to seconds; studyTime is
                // already in seconds.
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, studyTime, maxTime / 1000);

                // Once the use-time limit is passed, no report is sent; playback is paused and the
                // service stopped instead.
                if (isUseTimeLimit()) {
                    dialogUseTimeLimit(data.useLimitMessage);
                } else {
                    final HashMap<String, String> param = new HashMap<>();
                    String response = null;
                    try {
                        String mode = isStartLms ? "play" : "start";
                        isStartLms = true;
                        param.put("mode", mode);
                        param.put("SiteID", data.siteID);
                        param.put("UserID", data.userID);
                        param.put("PID", data.pID);
                        param.put("duration", String.valueOf(duration / 1000));
                        param.put("isplay", isplay);
                        param.put("PlayCurTime", String.valueOf(current / 1000));
                        param.put("ProgressTime", String.valueOf(maxTime / 1000));
                        param.put("StudyTime", String.valueOf(studyTime));
                        param.put("BookmarkList", makeBookmarkList());
                        param.put("rate-time", String.valueOf(getRateTime()));
                        // extinfo is URL-encoded as EUC-KR before going into the map; if the
                        // charset is unsupported, the exception skips the remaining parameters and
                        // leaves previousStudyTime unchanged.
                        param.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                        param.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                        // betweenTime is the study seconds since the last report: with
                        // previousStudyTime 100 and studyTime 160 it sends 60 and moves the mark
                        // to 160.
                        param.put("betweenTime", String.valueOf(studyTime - previousStudyTime));
                        previousStudyTime = studyTime;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    int lmstime = 0;
                    try {
                        lmstime = Integer.parseInt(data.lmsTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Intervals above 30 s retry up to LMS_RETRY (5) times. A missing response or
                    // body uses up an attempt with no pause, and any other reply without success
                    // waits one second before the next try.
                    if (lmstime > 30) {
                        int count = 0;
                        // retry until the server answers with the normal code
                        while (count < LMS_RETRY) {
                            SimpleHttpResponse r = HttpUtility.getInstance().get(data.lmsURL, null, param);
                            if (r == null || r.getHttpResponseBody() == null) {
                                count++;
                                continue;
                            }
                            response = new String(r.getHttpResponseBody());
                            if (ConfigurationManager.getDebug(getApplicationContext())) {
                                final String tempResponse = response;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Lib.log(param.toString() + "\nresponse: " + tempResponse);
                                        Lib.toaster(getApplicationContext(), param.toString() + "\nresponse: " + tempResponse);
                                    }
                                });
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A JSON reply whose code is "0" is a refusal: it shows the
                                // message or a default, pauses playback, stops the service and
                                // ends the retries.
                                if (jsonObject.has(CODE) && StringUtil.equals(jsonObject.getString(CODE), "0")) {
                                    if (jsonObject.has(MESSAGE)) {
                                        dialogDRMError(jsonObject.getString(MESSAGE));
                                    } else {
                                        dialogDRMError(null);
                                    }
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Success is a substring match, so any body that contains "1" ends the
                            // retries.
                            if (StringUtil.contains(response, NORMAL_CODE)) {
                                return;
                            }
                            count++;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Single attempt: a missing body is dropped silently, and only a JSON code
                        // "0" leads to the error path.
                        SimpleHttpResponse r = HttpUtility.getInstance().get(data.lmsURL, null, param);
                        if (r == null || r.getHttpResponseBody() == null) {
                            return;
                        }
                        response = new String(r.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            final String tempResponse = response;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.log(param.toString() + "\nresponse: " + tempResponse);
                                    Lib.toaster(getApplicationContext(), param.toString() + "\nresponse: " + tempResponse);
                                }
                            });
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has(CODE) && StringUtil.equals(jsonObject.getString(CODE), "0")) {
                                if (jsonObject.has(MESSAGE)) {
                                    dialogDRMError(jsonObject.getString(MESSAGE));
                                } else {
                                    dialogDRMError(null);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates a new NetworkManager that runs the authorization cycle and reports back to
     * onAuthorization on this service.
     */
    private void startAuth(String url, String siteID, String userID, String pID, String deviceID, String mrl, long beginTime, long delayTime) {
        authMgr = new NetworkManager(getApplicationContext());
        authMgr.startAuth(url, siteID, userID, pID, deviceID, mrl, this, beginTime, delayTime);
    }

    /**
     * Stops the authorization cycle and sends an end notice with the same identifiers; data must
     * still be set. Does nothing if authorization never started.
     */
    private void stopAuth() {
        if (authMgr != null) {
            authMgr.stopAuth();
            authMgr.sendAuthEnd(data.authURL, data.siteID, data.userID, data.pID, Lib.getAndroidID(getApplicationContext()), data.mrl);
            authMgr = null;
        }
    }

    /**
     * A JSON reply goes to parseAuthResponse, and a reply that is not JSON is read as plain text,
     * where "0" means refusal. Blank replies are ignored.
     */
    @Override
    public void onAuthorization(String authResult) {
        if (StringUtil.isNotBlank(authResult)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(authResult);
            } catch (JSONException e) {
                e.printStackTrace();
                parseAuthPlainResponse(authResult);
                return;
            }
            parseAuthResponse(jsonObject);
        }
    }

    private NetworkManager authMgr;

    /**
     * Schedules a single DRMTimerTask run one second from now on a new Timer.
     */
    private void startDRMSend(long beginTime, long delayTime) {
        timerDRM = new Timer();
        timerDRM.schedule(new DRMTimerTask(), 1000);
    }

    private void stopDRMSend() {
        if (timerDRM != null) {
            timerDRM.cancel();
            timerDRM = null;
        }
    }

    /**
     * Checks DRM permission only while playing: it builds the DRM URL, fetches it and passes JSON
     * to parseDRMResponse. A reply that is not JSON is ignored. An empty reply counts as failure
     * only when data.isDrmAuth is above 0 and the configuration does not allow playback without
     * DRM auth.
     */
    private class DRMTimerTask extends TimerTask {
        @Override
        public void run() {
            if (data == null) return;
            if (player.getPlayWhenReady()) {
                String drmUrl = makeDRMURL(data);
                String receivedData = new NetworkManager(getApplicationContext()).httpGet(drmUrl);
                JSONObject jsonObject = null;
                if (StringUtil.isNotBlank(receivedData)) {
                    try {
                        jsonObject = new JSONObject(receivedData);
                    } catch (JSONException e) {
                        return;
                    }
                    parseDRMResponse(jsonObject);
                } else {
                    if (data.isDrmAuth > 0) {
                        if (!ConfigurationManager.getAllowNonDRMAuth(getApplicationContext())) {
                            dialogDRMError(null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the once-a-second study counter unless one is running, so repeated start commands
     * keep the current timer and count.
     */
    private void startStudyTimer() {
        if (timerTimes == null) {
            timerTimes = new Timer();
            timerTimes.schedule(new TimesTimerTask(), 1000, 1000);
        }
    }

    private void stopStudyTimer() {
        if (timerTimes != null) {
            timerTimes.cancel();
            timerTimes = null;
        }
    }

    private Timer timerTimes;

    /**
     * Each tick adds one study second while playing. When maxTime is above 0 it is raised to the
     * current position in ms: with maxTime 30000 and position 45000 it becomes 45000, which is
     * reported as ProgressTime 45.
     */
    private class TimesTimerTask extends TimerTask {
        @Override
        public void run() {
            if (player.getPlayWhenReady()) {
                studyTime++;
            }

            if (maxTime > 0) {
                int playCurrentPosition = (int)player.getCurrentPosition();
                if (playCurrentPosition > maxTime) {
                    maxTime = playCurrentPosition;
                }
            }
        }
    }

    /**
     * Stops any running rate timer first, so each start leaves exactly one, which ticks at once
     * and then every 400 ms.
     */
    private void startRateTimer() {
        stopRateTimer();
        if (mTimerRateTime == null) {
            mTimerRateTime = new Timer();
            mTimerRateTime.schedule(new RateTimerTask(), 0, PERIOD_RATE_TIME);
        }
    }

    private void stopRateTimer() {
        if (mTimerRateTime != null) {
            mTimerRateTime.cancel();
            mTimerRateTime = null;
        }
    }

    /**
     * While playing, adds 0.4 to data.mNormalTime and 0.4 times playBackRate to data.mRateTime on
     * each tick: at rate 1.5 that is 0.6 per tick, or 1.5 per real second.
     */
    private class RateTimerTask extends TimerTask {
        @Override
        public void run() {
            if (player.getPlayWhenReady()) {
                data.mNormalTime += UNIT_RATE_TIME;
                data.mRateTime += playBackRate * UNIT_RATE_TIME;
            }
        }
    }

    /**
     * Saves only for downloaded files that have a file id. Arguments are in seconds, and percent
     * is current over duration, so 90 of 360 gives 25. A zero duration makes the float quotient
     * infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0. The parameters shadow
     * the static fields; this.maxTime reads the static in milliseconds, and when it is 0 no
     * progress time is stored.
     */
    private void saveLMSInfoToLocalDB(long duration, long current, long studyTime, long maxTime) {
        if (isDownloadPlay() && StringUtil.isNotBlank(data.fileID)) {
            int percent = (int)(100 * ((float)current / duration));
            if (db != null) {
                if (this.maxTime > 0) {
                    db.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), Long.toString(maxTime), percent);
                } else {
                    db.saveStudyProgress(data.fileID, Long.toString(current), Long.toString(studyTime), null, percent);
                }
            }
        }
    }

    /**
     * Sends one report with the given mode on a new thread, so it can be called from onDestroy.
     * player must be non-null here, since playWhenReady is read on the calling thread, and
     * duration and position arrive as arguments. Unlike the periodic task, it does not check the
     * use-time limit or a code "0" reply.
     */
    private void startSingleLMSSend(String mode, final long duration, final long current) {
        final String isplay = player.getPlayWhenReady() ? "1" : "0";
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The local save runs before the URL check, so progress is stored even when LMS
                // reporting is off.
                saveLMSInfoToLocalDB(duration / 1000, current / 1000, studyTime, maxTime / 1000);

                if (data == null || StringUtil.isBlank(data.lmsURL)) {
                    return;
                }
                final HashMap<String, String> param = new HashMap<>();
                String response = null;
                try {
                    param.put("mode", mode);
                    param.put("SiteID", data.siteID);
                    param.put("UserID", data.userID);
                    param.put("PID", data.pID);
                    param.put("duration", String.valueOf(duration / 1000));
                    param.put("isplay", isplay);
                    param.put("PlayCurTime", String.valueOf(current / 1000));
                    param.put("ProgressTime", String.valueOf(maxTime / 1000));
                    param.put("StudyTime", String.valueOf(studyTime));
                    param.put("BookmarkList", makeBookmarkList());
                    param.put("rate-time", String.valueOf(getRateTime()));
                    param.put("extinfo", URLEncoder.encode(StringUtil.isNotBlank(data.extInfo) ? data.extInfo : "", "EUC-KR"));
                    param.put("deviceinfo", Lib.getAndroidID(getApplicationContext()));
                    param.put("betweenTime", String.valueOf(studyTime - previousStudyTime));
                    previousStudyTime = studyTime;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                int lmstime = 0;
                try {
                    lmstime = Integer.parseInt(data.lmsTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // Same retry rule as the periodic report: above 30 s, up to five attempts until
                // the body contains "1"; otherwise one attempt.
                if (lmstime > 30) {
                    int count = 0;
                    // retry until the server answers with the normal code
                    while (count < LMS_RETRY) {
                        SimpleHttpResponse r = HttpUtility.getInstance().get(data.lmsURL, null, param);
                        if (r == null || r.getHttpResponseBody() == null) {
                            count++;
                            continue;
                        }
                        response = new String(r.getHttpResponseBody());
                        if (ConfigurationManager.getDebug(getApplicationContext())) {
                            final String tempResponse = response;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Lib.log(param.toString() + "\nresponse: " + tempResponse);
                                    Lib.toaster(getApplicationContext(), param.toString() + "\nresponse: " + tempResponse);
                                }
                            });
                        }
                        if (StringUtil.contains(response, NORMAL_CODE)) {
                            return;
                        }
                        count++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    SimpleHttpResponse r = HttpUtility.getInstance().get(data.lmsURL, null, param);
                    if (r == null || r.getHttpResponseBody() == null) {
                        return;
                    }
                    response = new String(r.getHttpResponseBody());
                    if (ConfigurationManager.getDebug(getApplicationContext())) {
                        final String tempResponse = response;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Lib.log(param.toString() + "\nresponse: " + tempResponse);
                                Lib.toaster(getApplicationContext(), param.toString() + "\nresponse: " + tempResponse);
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Playback counts as a download when the mrl begins with "file", as a local file URI does;
     * this choice selects local progress saving and the DRM mode.
     */
    private boolean isDownloadPlay() {
        return StringUtil.startsWith(data.mrl, "file");
    }

    /**
     * data.limitUseTime is in minutes and studyTime in seconds, and a limit of 0 or less turns the
     * check off. With a limit of 30, 1800 s gives 30.0 and is not over; 1801 s gives about 30.02
     * and is.
     */
    boolean isUseTimeLimit() {
        return data.limitUseTime > 0 && data.limitUseTime < ((float)studyTime / 60);
    }

    /**
     * Joins the start times of bookmarks that have one, comma-separated in list order: start times
     * "12" and "40" with a blank one between give "12,40"; an empty list gives an empty string.
     */
    private String makeBookmarkList() {
        StringBuilder sb = new StringBuilder();
        for (BookmarkData bd: data.arrayListBookmark) {
            if (bd != null && StringUtil.isNotBlank(bd.startTime)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                try {
                    sb.append(bd.startTime);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Truncates the weighted seconds, so 12.9 is sent as 12.
     */
    private int getRateTime() {
        return (int)data.mRateTime;
    }

    /**
     * Returns null unless data, userID and drmURL are present. The query begins with "?", or with
     * "&" when drmURL already contains "?". drmID is UTF-8 encoded and extInfo EUC-KR encoded,
     * each falling back to its raw text if the charset is unsupported. mode is DRM for downloaded
     * files and STREAMING otherwise.
     */
    private String makeDRMURL(ZonePlayerData data) {
        String drm = null;
        if (data != null) {
            if (StringUtil.isNotBlank(data.userID) && StringUtil.isNotBlank(data.drmURL)) {
                String divStr = "?";
                if (data.drmURL.contains("?")) {
                    divStr = "&";
                }
                String drmID = "";
                if (StringUtil.isNotBlank(data.drmID)) {
                    try {
                        drmID = URLEncoder.encode(data.drmID, "UTF-8");
                    } catch (UnsupportedEncodingException e1) {
                        drmID = data.drmID;
                    }
                }

                String extInfo = "";
                if (StringUtil.isNotBlank(data.extInfo)) {
                    try {
                        extInfo = URLEncoder.encode(data.extInfo, "EUC-KR");
                    } catch (UnsupportedEncodingException e1) {
                        extInfo = data.extInfo;
                    }
                }
                drm = data.drmURL + divStr
                        + "siteid" + "=" + data.siteID
                        + "&" + "drmauthid" + "=" + drmID
                        + "&" + "userid" + "=" + data.userID
                        + "&" + "extinfo" + "=" + extInfo
                        + "&" + "deviceinfo" + "=" + Lib.getAndroidID(getApplicationContext())
                        + "&" + "devicemodel" + "=" + Lib.getModelName()
                        + "&" + "os" + "=" + "android"
                        + "&" + "status" + "=" + "1"
                        + "&" + "mode" + "=" + (isDownloadPlay() ? "DRM" : "STREAMING");
            }
        }
        return drm;
    }

    /**
     * LMS_RETRY caps attempts per report when the LMS interval is above 30 s; NORMAL_CODE is
     * matched as a substring of the LMS body, NORMAL_VALUE exactly against the DRM code, and CODE
     * and MESSAGE are the JSON keys read from replies.
     */
    private static final int LMS_RETRY = 5;
    private final static String NORMAL_CODE = "1";
    private final static String CODE = "code";
    private final static String NORMAL_VALUE = "1";
    private final static String MESSAGE = "message";
    private ScreenStatusReceiver screenStatusReceiver;

    /**
     * Only a trimmed "0" counts as a refusal; it posts a failure toast and stops the service at
     * once, and any other text is accepted.
     */
    private void parseAuthPlainResponse(final String response) {
        if (response != null && response.trim().equals("0")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Lib.toaster(getApplicationContext(), getResources().getString(R.string.toast_fail_auth_user));
                }
            });
            stopService(getApplicationContext());
        }
    }

    /**
     * A missing code defaults to "1", so only an explicit "0" stops the service; a missing message
     * falls back to the default failure text. A JSON error is only logged.
     */
    private void parseAuthResponse(JSONObject jsonObject) {
        if (jsonObject == null) return;
        try {
            final String code = jsonObject.has(CODE) ? jsonObject.getString(CODE) : "1";
            final String message = jsonObject.has(MESSAGE) ? jsonObject.getString(MESSAGE) : getResources().getString(R.string.toast_fail_auth_user);
            if (StringUtil.equals(code, "0")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Lib.toaster(getApplicationContext(), message);
                    }
                });
                stopService(getApplicationContext());
            }
        } catch (JSONException e) {
            Lib.log("auth response json fail: " + jsonObject.toString());
        }
    }

    private void parseDRMPlainResponse(String response) {
        if (response != null && response.trim().equals("0")) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialogDRMError(null);
                }
            });
        }
    }

    /**
     * Any code other than exactly "1", including a missing code, stops the player if it is playing
     * and shows the DRM error, which then stops the service.
     */
    private void parseDRMResponse(JSONObject jsonObject) {
        if (jsonObject == null) return;
        try {
            String code = jsonObject.has(CODE) ? jsonObject.getString(CODE) : null;
            String message = jsonObject.has(MESSAGE) ? jsonObject.getString(MESSAGE) : null;
            if (!StringUtil.equals(code, NORMAL_VALUE)) {
                if (player != null && player.getPlayWhenReady()) {
                    player.stop(true);
                }
                dialogDRMError(message);
            }
        } catch (JSONException e) {
        }
    }

    private void registerScreenStatusReceiver() {
        screenStatusReceiver = new ScreenStatusReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(screenStatusReceiver, filter);
    }

    private void unregisterScreenStatusReceiver() {
        try {
            if (screenStatusReceiver != null) {
                unregisterReceiver(screenStatusReceiver);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    class ScreenStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (StringUtil.isNotBlank(action)) {
                switch (action) {
                    case Intent.ACTION_SCREEN_ON:
                        break;
                    case Intent.ACTION_SCREEN_OFF:
                        break;
                    case Intent.ACTION_CLOSE_SYSTEM_DIALOGS:
                        String reason = intent.getStringExtra("reason");
                        if (StringUtil.equals(reason, "homekey")) {
                        }
                        break;
                }
            }
        }
    }

    /**
     * Pauses at once, then posts a toast with the message or the default limit text and stops the
     * service on the handler's thread.
     */
    void dialogUseTimeLimit(String message) {
        pausePlay();
        final String messageString = StringUtil.isBlank(message) ? getString(R.string.dialog_use_time_limit) : message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Lib.toaster(getApplicationContext(), messageString);
                stopService(getApplicationContext());
            }
        });
    }

    /**
     * Follows the same flow as dialogUseTimeLimit, with the DRM error text as the default; it also
     * cancels the DRM timer, which Timer permits even from inside that timer's own task.
     */
    private void dialogDRMError(final String msg) {
        pausePlay();
        final String messageString = StringUtil.isBlank(msg) ? getString(R.string.dialog_message_drm_error) : msg;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Lib.toaster(getApplicationContext(), messageString);
                stopService(getApplicationContext());
            }
        });
        stopDRMSend();
    }
}
