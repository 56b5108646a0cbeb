/*
 * Callback that receives the view ID of a pressed floating action button.
 */
package kr.ixtevio.zoneplayer;

public interface IFABListener {
    public abstract void onFABListener(int id);
}
