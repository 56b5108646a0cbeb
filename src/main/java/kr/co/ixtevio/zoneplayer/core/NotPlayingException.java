package kr.co.ixtevio.zoneplayer.core;

/**
 * Thrown by the native player when resume, pause or seek finds no opened data source.
 */
public class NotPlayingException extends Exception {
    public NotPlayingException(String message) {
        super(message);
    }
}
