/*
 * Checks the rules of level generation and play under Robolectric. Each test builds a Game, or a
 * started one through PlayTest's static helpers. It then places or steers the girl by setting her
 * x, y and turnRight, and advances frames. Finally it asserts on the Level's fields, stored Prefs,
 * sounds played and the activity's view stack. fromLastStep, fall and swipe set up the recurring
 * cases. Prefs written before a Game is built are what the new activity reads at start.
 */
package velravan.alexey.pony3d;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;
import static velravan.alexey.pony3d.PlayTest.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.game.AbstractGameActivity;
import app.util.Prefs;

/** The rules play rests on: roads, steps, outcomes, the ways out of a fall, control types. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LevelRulesTest {

    @Test
    public void roadsStayInBoundsAndTurnLastTowardTheMiddle() {
        // The Game exists only so an activity is running; each new Level(id) is expected to store
        // its bonus count under bonusesCount_id, which the end of the loop reads back.
        Game game = new Game();
        for (int id = 0; id <= 30; id++) {
            Level level = new Level(id);
            // Level id has 50 + 10·id steps: 50 for level 0, 350 for level 30.
            assertEquals(50 + 10 * id, level.allSteps.size());
            for (int i = 1; i < level.levelSize; i++) {
                float[] step = level.allSteps.get(i), before = level.allSteps.get(i - 1);
                // step[1] must equal the step's index, so y rises by exactly one per step, while x
                // moves by exactly one left or right and never passes ±7.
                assertEquals(i, step[1], 0);
                assertEquals(1, Math.abs(step[0] - before[0]), 0);
                assertTrue(Math.abs(step[0]) <= 7);
                // Bonuses lie only on steps 11 to levelSize − 4; for a 50-step road that is steps
                // 11 to 46.
                if (level.allBonuses.get(i) != null) assertTrue(i > 10 && i < level.levelSize - 3);
            }
            float[] last = level.allSteps.get(level.levelSize - 1), before = level.allSteps.get(level.levelSize - 2);
            // The last step turns toward the centre: x −2 before it gives a last step of +1. x 0
            // or more gives −1, so a road at x 0 turns left.
            assertEquals(before[0] < 0 ? 1 : -1, last[0] - before[0], 0);
            assertEquals(level.allBonuses.size(), level.bonusesCount);
            assertEquals(level.bonusesCount, Prefs.getInt("bonusesCount_" + id, game.activity));
        }
        // Two Levels with the same id must match step for step and bonus for bonus, colours
        // included, so generation depends only on the id.
        Level once = new Level(3), again = new Level(3);
        for (int i = 0; i < once.levelSize; i++)
            assertArrayEquals(once.allSteps.get(i), again.allSteps.get(i), 0);
        assertEquals(once.allBonuses.size(), again.allBonuses.size());
        for (int i = 0; i < once.allBonuses.size(); i++) {
            assertEquals(once.allBonuses.keyAt(i), again.allBonuses.keyAt(i));
            assertArrayEquals(once.allBonuses.valueAt(i).color, again.allBonuses.valueAt(i).color, 0);
        }
    }

    @Test
    public void onTheLastStepOnlyTheFinalTurnsWayWins() {
        Game game = started();
        Level wrongWay = game.level();
        // Running against the final turn off the last step ends the game without a win.
        fromLastStep(game, wrongWay, false);
        assertTrue(wrongWay.isGameOver);
        assertFalse(wrongWay.isWin);
        // createGame(0) replaces the Level, so the new one is fetched again before start().
        game.activity.createGame(0);
        Level rightWay = game.level();
        rightWay.start();
        fromLastStep(game, rightWay, true);
        assertTrue(rightWay.isWin);
        // One winning run gives exactly one play of the win sound.
        assertEquals(1, played(R.raw.win));
    }

    @Test
    public void aBonusCountsOnceAndAGameOverOnce() {
        Game game = started();
        Level level = game.level();
        Level.Girl girl = (Level.Girl) level.player;
        // keyAt(0) is the step index of the first bonus entry.
        int bonusStep = level.allBonuses.keyAt(0);
        // She runs over the first bonus twice.
        for (int pass = 0; pass < 2; pass++) {
            // Each pass puts her one step before the bonus, turned toward its x, and 16 frames
            // carry her over it.
            girl.x = level.allSteps.get(bonusStep - 1)[0];
            girl.y = bonusStep - 1;
            girl.turnRight = level.allSteps.get(bonusStep)[0] > girl.x;
            game.frames(16);
        }
        // Two passes yield one point and one bonus sound, so a picked bonus is never counted
        // again.
        assertEquals(1, level.levelScore);
        assertEquals(1, played(R.raw.bonus));
        // The score text is picked over total, e.g. "1/7" on a level with seven bonuses.
        assertEquals("1/" + level.bonusesCount, score());

        girl.turnRight = level.allSteps.get(bonusStep + 1)[0] < girl.x; // away from the road
        run(game, null, () -> level.isGameOver);
        // A second gameOver or a later win must leave the framesDelay countdown untouched and must
        // not turn the loss into a win.
        int countdown = level.framesDelay;
        level.gameOver();
        level.win();
        assertEquals(countdown, level.framesDelay);
        assertFalse(level.isWin);
        // The overlay fades in over the countdown's last frames and goes when the dialog comes.
        game.frames(level.framesDelay - 1);
        // One frame before the countdown ends, no view is stacked yet while the overlay's alpha is
        // already above 200.
        assertTrue(AbstractGameActivity.getActiveViewStack().isEmpty());
        assertTrue(AbstractGameActivity.adsPrepare.alpha > 200);
        // Thirty-one more frames bring up the one dialog and drop the overlay's alpha to 0.
        game.frames(31);
        assertEquals(1, AbstractGameActivity.getActiveViewStack().size());
        assertEquals(0, AbstractGameActivity.adsPrepare.alpha, 0);
        // The fall plays its sound once and the win sound never.
        assertEquals(1, played(R.raw.bul));
        assertEquals(0, played(R.raw.win));
    }

    @Test
    public void backOrAnAdNotLoadedAlsoRebuildTheGame() {
        Game game = started();
        // Back while the fall's view shows must give a fresh game, just as the ad path below does.
        Level fallen = fall(game);
        game.activity.onBackPressed();
        assertRebuilt(game, fallen);
        game.tap("Start");
        fallen = fall(game);
        // With loaded false no ad can show, so the ad button must rebuild the game and show the
        // connection toast instead.
        AbstractGameActivity.getAdsControl().loaded = false;
        game.tap("Ad and continue");
        assertRebuilt(game, fallen);
        assertEquals("ADS not loaded. Check internet connection.", ShadowToast.getTextOfLatestToast());
        // Neither path may log an error, apart from the tags Game ignores.
        Game.assertNoErrors();
    }

    @Test
    public void aWinKeepsTheBestScoreAndOpensNoLevelBelowTheHighest() {
        Context app = RuntimeEnvironment.getApplication();
        // Stored state before start: current level 2, best score 5 on level 0 and 3 on level 1.
        Prefs.put("currentLevel", app, 2);
        Prefs.put("level_0", app, 5);
        Prefs.put("level_1", app, 3);
        Game game = new Game().frames(2);
        game.activity.createGame(0); // as the level picker does
        game.tap("Start");
        Level level = game.level();
        assertEquals(0, level.levelId);
        // Winning level 0 again must not lower its best of 5 or move the current level back from
        // 2.
        fromLastStep(game, level, true);
        run(game, null, () -> AbstractGameActivity.menuAbstract != null);
        assertEquals(5, Prefs.getInt("level_0", app));
        assertEquals(2, AbstractGameActivity.getCurrentLevel());
        assertEquals(2, game.level().levelId);
        // 8 is the stored 5 plus 3, so the win changed neither best score.
        assertEquals("8", score());
    }

    @Test
    public void theControlTypeChoosesTapsOrSwipes() {
        Prefs.put("controlType", RuntimeEnvironment.getApplication(), "buttons");
        Level.Girl girl = (Level.Girl) started().level().player;
        // With buttons, a tap at x 100 and a 300 px swipe right both leave turnRight false.
        touch(ACTION_DOWN, 100, 1000);
        assertFalse(girl.turnRight);
        touch(ACTION_MOVE, 400, 1000); // a swipe right
        touch(ACTION_UP, 400, 1000);
        assertFalse(girl.turnRight);

        Prefs.put("controlType", RuntimeEnvironment.getApplication(), "swipes");
        girl = (Level.Girl) started().level().player;
        // Under swipes a 50 px move does not steer, while the further move to x 350 steers left.
        touch(ACTION_DOWN, 500, 1000);
        touch(ACTION_MOVE, 450, 1000); // too short for a swipe
        assertTrue(girl.turnRight);
        touch(ACTION_MOVE, 350, 1000);
        assertFalse(girl.turnRight);
        // From (350, 1000) to (500, 1150) the stroke is 150 px right and 150 px down, and steers
        // right. The next stroke, 300 px straight down, changes nothing.
        touch(ACTION_MOVE, 500, 1150); // a diagonal steers by its horizontal way
        assertTrue(girl.turnRight);
        touch(ACTION_MOVE, 500, 1450); // a vertical one does not
        assertTrue(girl.turnRight);
        touch(ACTION_UP, 500, 1450);
    }

    @Test
    public void nothingSteersUnderAViewOrAfterAGameOver() {
        Game game = new Game().frames(2);
        Level level = game.level();
        Level.Girl girl = (Level.Girl) level.player;
        // Before Start, a 200 px swipe left at x 50 leaves turnRight true.
        swipe(50, 1300, -200); // under the menu
        assertTrue(girl.turnRight);
        game.tap("Start");
        girl.turnRight = false;
        run(game, null, () -> level.isGameOver);
        // After the game is over, a 200 px swipe right at x 1000 still leaves turnRight false.
        swipe(1000, 1300, 200);
        assertFalse(girl.turnRight);
    }

    /** Puts her on the road's last step, running the final turn's way or not, for 10 frames. */
    static void fromLastStep(Game game, Level level, boolean finalTurnsWay) {
        float[] last = level.allSteps.get(level.levelSize - 1), before = level.allSteps.get(level.levelSize - 2);
        Level.Girl girl = (Level.Girl) level.player;
        girl.x = last[0];
        girl.y = level.levelSize - 1;
        // turnRight is whether the last step went right, inverted when finalTurnsWay is false.
        // Last x 1 after 0 with finalTurnsWay true gives true.
        girl.turnRight = (last[0] > before[0]) == finalTurnsWay;
        game.frames(10);
    }

    /** Turns her off level 0's road, whose first turn is right, until AdsOrRestart shows. */
    static Level fall(Game game) {
        Level level = game.level();
        ((Level.Girl) level.player).turnRight = false;
        // Frames run until any view is stacked, which for a fall is AdsOrRestart.
        run(game, null, () -> !AbstractGameActivity.getActiveViewStack().isEmpty());
        Prefs.put("save", game.activity, 7);
        return level;
    }

    /** A tap at x, then a stroke of dx along the same gesture. */
    static void swipe(float x, float y, float dx) {
        // downTime is the same for all three events, so they form one gesture with its stroke only
        // on x.
        touch(ACTION_DOWN, x, y);
        touch(ACTION_MOVE, x + dx, y);
        touch(ACTION_UP, x + dx, y);
    }
}
