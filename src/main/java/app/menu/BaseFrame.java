/*
 * The wrapped FrameLayout is anchored at the top-left, so its top and left margins set where it
 * sits on screen. setPosition writes a ButtonBounds into those params at once. step, called each
 * frame, takes the target's size immediately and moves the margins toward
 * positions[targetPositionId] by stepLenght pixels on each axis.
 */
package app.menu;

import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * A view placed by its margins. The game loop calls step(), which moves it stepLenght pixels a
 * frame toward positions[targetPositionId].
 */
public class BaseFrame {
    public FrameLayout controlledView;
    public FrameLayout.LayoutParams viewParams;
    public ButtonBounds[] positions;
    public int targetPositionId;
    public int stepLenght;

    public BaseFrame(FrameLayout controlledView) {
        this.controlledView = controlledView;
        viewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        viewParams.gravity = Gravity.TOP | Gravity.LEFT;
        controlledView.setLayoutParams(viewParams);
    }

    public void setPosition(ButtonBounds bounds) {
        viewParams.width = bounds.width;
        viewParams.height = bounds.height;
        viewParams.topMargin = bounds.top;
        viewParams.leftMargin = bounds.left;
        controlledView.setLayoutParams(viewParams);
    }

    /**
     * Without a step length the frame jumps to its target.
     */
    public void step() {
        // Without positions, or without an entry at the target index, the frame stays where it is.
        if (positions == null || positions[targetPositionId] == null) return;
        ButtonBounds target = positions[targetPositionId];
        if (viewParams.topMargin == target.top && viewParams.leftMargin == target.left) return;
        // A zero or negative step length becomes Integer.MAX_VALUE, so the frame reaches its
        // target in one frame.
        int step = stepLenght > 0 ? stepLenght : Integer.MAX_VALUE;
        setPosition(new ButtonBounds(target.width, target.height,
                toward(viewParams.topMargin, target.top, step), toward(viewParams.leftMargin, target.left, step)));
    }

    private static int toward(int from, int to, int step) {
        // The sum is done in long so that from + MAX_VALUE cannot wrap around, and the result is
        // clamped so it never overshoots. For example, from 100 to 300 with step 40 gives 140, and
        // from 300 to 100 gives 260.
        return from < to ? (int) Math.min((long) from + step, to) : (int) Math.max((long) from - step, to);
    }
}
