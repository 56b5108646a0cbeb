/*
 * Callbacks that MainActivity forwards to its current content fragment.
 */
package kr.ixtevio.zoneplayer;

public interface IActivityListener {

    public abstract void onBackPressed();

    public abstract void onFAMListener(boolean open);

    public abstract void onFABListener(int id);
}
