package kr.co.ixtevio.zoneplayer.core;

/**
 * One stream of an opened data source; the native player fills the array handed to the
 * listener.
 */
public class ZoneplayerStreamInfo {
}
