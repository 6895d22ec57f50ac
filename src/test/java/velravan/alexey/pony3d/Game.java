package velravan.alexey.pony3d;

import static org.junit.Assert.assertEquals;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.game.AbstractGameActivity;
import app.render.GameRenderer;

/**
 * Starts MainActivity as the host does and plays the GL thread's part: surface created and
 * changed, then one drawn frame per game-loop tick of the main Looper's clock.
 */
class Game {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final GameRenderer renderer = AbstractGameActivity.getGameView().gameRenderer;

    Game() {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH());
    }

    /** Runs n ticks of the game loop, drawing a frame after each. */
    Game frames(int n) {
        for (int i = 0; i < n; i++) {
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
            renderer.onDrawFrame(null);
        }
        return this;
    }

    Level level() {
        return (Level) AbstractGameActivity.getLevel();
    }

    /** The view showing text under root, or null. */
    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps the button whose caption is text. */
    void tap(String text) {
        ((View) findText(AbstractGameActivity.getMainFrame(), text).getParent()).performClick();
    }

    /** Nothing was reported as an exception or error. */
    static void assertNoErrors() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertEquals(item.tag + ": " + item.msg + " " + item.throwable, false, item.type >= Log.ERROR && !"TMP".equals(item.tag) && !"Iskri".equals(item.tag));
    }
}
