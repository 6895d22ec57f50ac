package app.game.core.level;

import android.content.Context;

import app.game.AbstractGameActivity;
import app.util.Prefs;

/**
 * A level the game loop steps once started. Game over or a win starts a countdown of frames; at
 * its end a lost level calls stopCurrentLevelAfterGO, a won one stores its bonuses, opens the next
 * level and returns to the menu.
 */
public abstract class GameLevel {
    public int levelId;
    public MovingObject player;
    public int winFramesDelay, gameOverFramesDelay, framesDelay;
    public int bonusesCount, levelScore;
    public boolean isGameOver, isWin;
    private boolean started;
    private final Context context;

    public GameLevel(Context context, int levelId) {
        this.context = context;
        this.levelId = levelId;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
        enableControl();
    }

    public void step() {
        // Once its countdown has run out the level is stopped.
        if (isGameOver && framesDelay <= 0) return;
        player.step();
        if (isGameOver && --framesDelay == 0) {
            if (isWin) finishWin();
            else stopCurrentLevelAfterGO();
        }
    }

    public void gameOver() {
        isGameOver = true;
        framesDelay = isWin ? winFramesDelay : gameOverFramesDelay;
        disableControl();
    }

    public void win() {
        isWin = true;
        gameOver();
    }

    private void finishWin() {
        if (levelScore > Prefs.getInt("level_" + levelId, context))
            Prefs.put("level_" + levelId, context, levelScore);
        if (levelId == AbstractGameActivity.getCurrentLevel())
            Prefs.put("currentLevel", context, levelId + 1);
        AbstractGameActivity.adsPrepare.dismiss();
        AbstractGameActivity.getActivity().showMenu();
    }

    public abstract void stopCurrentLevelAfterGO();

    public abstract void disableControl();

    public abstract void enableControl();
}
