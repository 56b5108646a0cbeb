package kr.co.ixtevio.zoneplayer.core;

/**
 * A data source that could not be opened: the negative status of the native player.
 */
public class ZoneplayerError {
    private final int error;

    public ZoneplayerError(int error) {
        this.error = error;
    }
}
