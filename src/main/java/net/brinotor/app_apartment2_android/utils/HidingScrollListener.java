/*
 * Turns vertical RecyclerView scrolling into onHide and onShow calls. Each call fires once the
 * movement collected against the current state passes 20 pixels, and subclasses supply both
 * callbacks.
 */
package net.brinotor.app_apartment2_android.utils;

import androidx.recyclerview.widget.RecyclerView;

public abstract class HidingScrollListener extends RecyclerView.OnScrollListener{
    private static final int HIDE_THRESHOLD = 20;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The threshold is checked before this event's dy is added. So if movement reaches 25, the
        // hide fires on the next onScrolled call, and the counter restarts at zero after each
        // switch.
        if (scrolledDistance > HIDE_THRESHOLD && controlsVisible) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (scrolledDistance < -HIDE_THRESHOLD && !controlsVisible) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // Only movement that would change the state is counted. For example, while visible, dy
        // values of 15 and 10 add up to 25, while upward scrolling in that state adds nothing.
        if((controlsVisible && dy>0) || (!controlsVisible && dy<0)) {
            scrolledDistance += dy;
        }
    }

    public abstract void onHide();
    public abstract void onShow();

}
