package app.game.engine;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import app.game.AbstractGameActivity;

/**
 * Turns touches into gestures: down, up, move (with the position), drag (by the offset since the
 * last move), click for a short tap that did not travel, swipes past a tenth of the shorter screen
 * side (horizontal, vertical or diagonal), and zoom for a two-finger pinch. With onlyOnce a
 * gesture makes at most one swipe; otherwise each further stretch past the threshold makes
 * another.
 */
public abstract class TouchGestures implements View.OnTouchListener {

    protected boolean onlyOnce = true;
    private float startX, startY, lastX, lastY, startDistance;
    private long downTime;
    private boolean swiped, zooming;

    public abstract void down(float x, float y);

    public abstract void up(float x, float y);

    public abstract void move(float x, float y);

    public abstract void drag(float x, float y);

    public abstract void click(float x, float y);

    public abstract void horizontalSwipe(boolean leftToRight);

    public abstract void verticalSwipe(boolean upToDown);

    public abstract void diagonalSwipe(boolean leftToRight, boolean upToDown);

    public abstract void zoom(float scale);

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = lastX = x;
                startY = lastY = y;
                downTime = event.getEventTime();
                swiped = zooming = false;
                down(x, y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    zooming = true;
                    startDistance = distance(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (zooming && event.getPointerCount() >= 2) {
                    if (startDistance > 0) zoom(distance(event) / startDistance);
                    break;
                }
                move(x, y);
                drag(x - lastX, y - lastY);
                lastX = x;
                lastY = y;
                if (!zooming && !(onlyOnce && swiped)) checkSwipe(x, y);
                break;
            case MotionEvent.ACTION_UP:
                up(x, y);
                if (!swiped && !zooming && Math.hypot(x - startX, y - startY) < threshold()
                        && event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout())
                    click(x, y);
                break;
        }
        return true;
    }

    private void checkSwipe(float x, float y) {
        float dx = x - startX, dy = y - startY;
        if (Math.hypot(dx, dy) < threshold()) return;
        // A stroke within about 27 degrees of an axis counts as along that axis.
        if (Math.abs(dx) > 2 * Math.abs(dy)) horizontalSwipe(dx > 0);
        else if (Math.abs(dy) > 2 * Math.abs(dx)) verticalSwipe(dy > 0);
        else diagonalSwipe(dx > 0, dy > 0);
        swiped = true;
        startX = x;
        startY = y;
    }

    private static float threshold() {
        return Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) / 10f;
    }

    private static float distance(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
