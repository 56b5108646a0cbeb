package kr.ixtevio.lib.zoneplayer.data;

/**
 * Common type of the players, services and fragments. Its implementors use literal dialog ids
 * and codes, so it declares nothing.
 */
public interface BaseInterface {
}
