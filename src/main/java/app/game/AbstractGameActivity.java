/*
 * Everything else in the game reaches the one live activity through static getters, so the
 * instance is stored in a static field as soon as it is constructed. onCreate measures the screen
 * and builds the view tree, and onPostCreate then hands over to the subclass's showMenu. onResume
 * and onPause start and stop a Handler loop. Each tick of that loop advances the level, or the
 * subclass's idle step when no level is started, then every frame in allMovable, and then asks the
 * game view to render. Progress and per-level scores are read from Prefs under the keys
 * currentLevel and level_<n>.
 */
package app.game;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.game.core.Sound;
import app.game.core.level.GameLevel;
import app.menu.BaseFrame;
import app.menu.MainMenu;
import app.menu.ShadowLabel;
import app.render.GameView;
import app.services.AdsControl;
import app.services.Analytics;
import app.services.NetServices;
import app.util.Prefs;

/**
 * The game's activity: a game view with the menu frame and a score label over it, and a game loop
 * that steps the level about 30 times a second on the main thread while the activity is resumed.
 */
public abstract class AbstractGameActivity extends Activity {

    /**
     * An entry of the back stack. onBackPressed calls backPressed only on the last entry, and
     * clearActiveStack calls remove on each entry.
     */
    public interface ViewStackItem {
        void backPressed();

        void remove();
    }

    public enum ControlType {buttonsAndSwipes, buttons, swipes}

    public static MainMenu menuAbstract;
    /**
     * GameLevel.finishWin calls dismiss on this before returning to the menu, so it must be set by
     * then.
     */
    public static AdsPreparer adsPrepare;
    public static boolean VR_MODE = false;
    public static ControlType controlType = ControlType.buttonsAndSwipes;

    /**
     * Set by the constructor and again in onCreate. Every static getter that reads an instance
     * field goes through it, so those getters need an activity to exist first.
     */
    private static AbstractGameActivity activity;
    /**
     * Static and separate from the instance, so it outlives a recreated activity.
     */
    private static AdsControl adsControl;
    /**
     * Both are 0 until onCreate reads the display metrics. TouchGestures and ShadowLabel size
     * themselves from the smaller of the two.
     */
    private static int screenW, screenH;
    /**
     * 1000 / 33 gives about 30 ticks a second.
     */
    static final int FRAME_MILLIS = 33;

    public String analiticsId;
    public GameLevel level;
    public FrameLayout frameForMenu;

    private FrameLayout mainFrame;
    private GameView gameView;
    private ShadowLabel scoreText;
    /**
     * The last element is the view on top, the one that receives back presses.
     */
    private final List<ViewStackItem> activeViewStack = new ArrayList<>();
    private final List<BaseFrame> allMovable = new ArrayList<>();
    private final Sound sound = new Sound();
    private Analytics analytics;
    private final NetServices netServices = new NetServices();
    /**
     * Bound to the main looper, so the loop runs on the UI thread and may change views directly.
     */
    private final Handler loopHandler = new Handler(Looper.getMainLooper());

    private final Runnable gameLoop = new Runnable() {
        @Override
        public void run() {
            // Reposting before doing the work keeps the loop alive even when the body throws. It
            // also spaces the starts of successive ticks at least 33 ms apart.
            loopHandler.postDelayed(this, FRAME_MILLIS);
            try {
                if (level != null && level.isStarted()) level.step();
                else stepNotStartedLevel();
                // Iterating over a copy lets a frame's step add or remove frames from allMovable
                // without breaking the loop.
                for (BaseFrame frame : new ArrayList<>(allMovable))
                    frame.step();
                gameView.requestRender();
            } catch (Throwable t) {
                // Any Throwable is logged and the loop carries on, because the next tick is
                // already posted.
                getMyAnalitics().logException(t, "gameLoop");
            }
        }
    };

    public AbstractGameActivity() {
        // Assigning here lets static getters such as getAdsControl work even before onCreate runs.
        activity = this;
    }

    public static AbstractGameActivity getActivity() {
        return activity;
    }

    public static int getScreenW() {
        return screenW;
    }

    public static int getScreenH() {
        return screenH;
    }

    public static GameLevel getLevel() {
        return activity.level;
    }

    public static GameView getGameView() {
        return activity.gameView;
    }

    public static FrameLayout getMainFrame() {
        return activity.mainFrame;
    }

    public static List<ViewStackItem> getActiveViewStack() {
        return activity.activeViewStack;
    }

    /**
     * Removes every open view; each item takes itself off the stack.
     */
    public static void clearActiveStack() {
        // Works on a copy because remove may change activeViewStack while the loop is still
        // running.
        for (ViewStackItem item : new ArrayList<>(activity.activeViewStack))
            item.remove();
    }

    public static Analytics getMyAnalitics() {
        // analiticsId is read only on the first call. A later change to it does not reach the
        // Analytics that already exists.
        if (activity.analytics == null) activity.analytics = new Analytics(activity.analiticsId);
        return activity.analytics;
    }

    public static Sound getSound() {
        return activity.sound;
    }

    /**
     * Made on first use, which may come before onCreate.
     */
    public static AdsControl getAdsControl() {
        if (adsControl == null) adsControl = new AdsControl();
        return adsControl;
    }

    public static NetServices getNetServices() {
        return activity.netServices;
    }

    public static List<BaseFrame> getAllMovable() {
        return activity.allMovable;
    }

    /**
     * The highest level reached.
     */
    public static int getCurrentLevel() {
        return Prefs.getInt("currentLevel", activity);
    }

    public static String getLogin() {
        return Prefs.get("login", activity);
    }

    public int getScoreAllLevels() {
        int score = 0;
        // The sum runs from level 0 through currentLevel inclusive. For example, with currentLevel
        // 2 it returns level_0 + level_1 + level_2.
        for (int i = 0; i <= getCurrentLevel(); i++)
            score += Prefs.getInt("level_" + i, this);
        return score;
    }

    public void addScoreText(String score) {
        scoreText.setText(score);
    }

    public abstract void createGame(int id);

    public abstract void showMenu();

    public abstract GameView createGameView();

    /**
     * Called on every tick of the loop while no level exists or the level is not started.
     */
    public abstract void stepNotStartedLevel();

    public abstract void updateScoreAllLevels();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenW = metrics.widthPixels;
        screenH = metrics.heightPixels;

        mainFrame = new FrameLayout(this);
        // The subclass supplies the view here, before any other child is added.
        gameView = createGameView();
        // FrameLayout draws its children in the order they were added: the game view at the
        // bottom, the menu frame over it, and the score label on top.
        mainFrame.addView(gameView);
        frameForMenu = new FrameLayout(this);
        mainFrame.addView(frameForMenu);
        scoreText = new ShadowLabel(this);
        scoreText.setTextColor(Color.WHITE);
        // The text is a twelfth of the shorter screen side. On a 1080×1920 screen that is 1080 /
        // 12 = 90 px.
        scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(screenW, screenH) / 12f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        mainFrame.addView(scoreText, params);
        setContentView(mainFrame);
    }

    /**
     * The menu comes once the subclass's onCreate has made its level.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        showMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
        // Removing first means a second onResume cannot leave two loops running.
        loopHandler.removeCallbacks(gameLoop);
        loopHandler.post(gameLoop);
    }

    @Override
    protected void onPause() {
        // The loop stops before the view pauses, so no render request arrives at a paused view.
        loopHandler.removeCallbacks(gameLoop);
        gameView.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // With an empty stack the press does nothing. super is never called, so the default finish
        // never happens.
        if (!activeViewStack.isEmpty())
            activeViewStack.get(activeViewStack.size() - 1).backPressed();
    }

    /**
     * A dark overlay over the game that fades in while an ad is prepared. alpha runs 0..255.
     */
    public static class AdsPreparer {
        public float alpha;
        private View overlay;

        public void setAlpha(float alpha) {
            // The value is clamped to the range Color.argb accepts. For example, 300 becomes 255
            // (opaque black) and -5 becomes 0.
            this.alpha = Math.max(0, Math.min(255, alpha));
            if (overlay == null) {
                // The overlay is made on the first call and added last, so it covers the game, the
                // menu and the score label.
                overlay = new View(activity);
                activity.mainFrame.addView(overlay, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            }
            overlay.setBackgroundColor(Color.argb((int) this.alpha, 0, 0, 0));
        }

        public void dismiss() {
            alpha = 0;
            if (overlay != null) {
                // Setting the field back to null makes the next setAlpha build and add a fresh
                // overlay on top.
                activity.mainFrame.removeView(overlay);
                overlay = null;
            }
        }
    }
}
