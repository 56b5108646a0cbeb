package kr.co.ixtevio.zoneplayer.core;

/**
 * Receives the player's callbacks on the activity's UI thread. Times are in seconds; a null
 * exception or error means the call succeeded.
 */
public interface ZoneplayerListener {
    void onFFDataSourceLoaded(ZoneplayerError error, ZoneplayerStreamInfo[] streams);

    void onFFResume(NotPlayingException result);

    void onFFPause(NotPlayingException result);

    void onFFSeek(NotPlayingException result);

    void onFFStop();

    void onFFUpdateTime(int currentTimeS, int videoDurationS, boolean isFinished);

    void onFFNetworkEvents(long command, long param1, long param2);
}
