package kr.ixtevio.lib.zoneplayer.itemtouchhelper;

/**
 * A row that a swipe opens only as far as its action area, instead of swiping it away.
 */
public interface Extension {
    /** Width of the action area revealed behind the row's content. */
    float getActionWidth();
}
