/*
 * Drives a whole game through Robolectric one frame at a time. Each test builds a Game, presses
 * menu buttons by their text, sends touches to the main frame, then checks the level, the score
 * label, the sound pool and the renderer. started() builds and starts a level, and run() steps
 * frames until a condition holds, optionally steering her along the road. pool(), sparks() and
 * splashAt() reach private fields through reflection. played() counts only sounds played since
 * started() cleared the pool.
 */
package velravan.alexey.pony3d;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.*;

import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.game.AbstractGameActivity;
import app.game.core.Sound;
import app.menu.BaseFrame;
import app.menu.ShadowLabel;
import app.util.Prefs;
import velravan.alexey.pony3d.GLES.MyRenderer;
import velravan.alexey.pony3d.GLES.PointIskri;

/** Start, steer, a bonus, a fall, a win, pause and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PlayTest {

    @Test
    public void startRemovesTheMenuAndSheRuns() {
        Game game = new Game().frames(5);
        Level level = game.level();
        // Before Start is tapped she has not moved, so y is still exactly 0 after five frames.
        assertEquals(0, level.player.y, 0);
        game.tap("Start");
        assertNull(AbstractGameActivity.menuAbstract);
        assertEquals(0, game.activity.frameForMenu.getChildCount());
        assertTrue(level.isStarted());
        assertEquals("0/" + level.bonusesCount, score());
        game.frames(10);
        // Once started, each frame moves her 0.07 along y, so ten frames give 0.7.
        assertEquals(10 * 0.07f, level.player.y, 1e-4);
        Game.assertNoErrors();
    }

    @Test
    public void tapsAndSwipesOnTheScreenTurnHer() {
        Game game = started();
        Level.Girl girl = (Level.Girl) game.level().player;
        // At 360dp and xxhdpi the screen is 1080 px wide, so x = 100 is near the left edge and x =
        // 1000 near the right. A tap on the left turns her left, and she moves toward smaller x.
        touch(ACTION_DOWN, 100, 1000);
        touch(ACTION_UP, 100, 1000);
        assertFalse(girl.turnRight);
        float x = girl.x;
        game.frames(2);
        assertTrue(girl.x < x);
        touch(ACTION_DOWN, 1000, 1000);
        assertTrue(girl.turnRight);
        // Dragging 200 px left within the same touch turns her left without lifting the finger.
        touch(ACTION_MOVE, 800, 1000);
        assertFalse(girl.turnRight);
        // A second stroke of the same gesture swipes again.
        touch(ACTION_MOVE, 1000, 1000);
        assertTrue(girl.turnRight);
        touch(ACTION_UP, 1000, 1000);
    }

    @Test
    public void aBonusUnderHerCountsPlaysAndSparks() throws Exception {
        Game game = started();
        Level level = game.level();
        // Steering along the road keeps her on it until she picks a bonus, which raises levelScore
        // above zero.
        run(game, level, () -> level.levelScore > 0);
        assertEquals("1/" + level.bonusesCount, score());
        assertEquals(1, played(R.raw.bonus));
        assertEquals(1, sparks(game));
        Game.assertNoErrors();
    }

    @Test
    public void offTheRoadSheSinksAndRestartRebuildsTheGame() throws Exception {
        Game game = started();
        Level level = game.level();
        // A saved value of 7 lets assertRebuilt show that Restart sets the save back to 0.
        Prefs.put("save", game.activity, 7);
        // Left alone she runs straight on past the road's first turn back.
        run(game, null, () -> level.player.z < 0);
        assertTrue(level.isGameOver);
        assertEquals(1, played(R.raw.bul));
        // The splash drop must lie exactly where she sank, since both coordinates are compared
        // with ==.
        assertTrue(splashAt(game, level.player.x, level.player.y));
        // After the fall a view is pushed onto the active stack, and the first one must be
        // AdsOrRestart.
        run(game, null, () -> !AbstractGameActivity.getActiveViewStack().isEmpty());
        assertTrue(AbstractGameActivity.getActiveViewStack().get(0) instanceof AdsOrRestart);
        game.tap("Restart");
        assertRebuilt(game, level);
        Game.assertNoErrors();
    }

    @Test
    public void runningTheRoadToItsEndWinsAndOpensTheNextLevel() throws Exception {
        Game game = started();
        Level level = game.level();
        run(game, level, () -> level.isWin);
        // Win sparks keep being added after the win, so five more frames must raise the count.
        long sparks = sparks(game);
        game.frames(5);
        assertTrue(sparks(game) > sparks);
        run(game, level, () -> AbstractGameActivity.menuAbstract != null);
        assertEquals(1, played(R.raw.win));
        assertEquals(level.bonusesCount, level.levelScore);
        // Winning stores the level's score under "level_0" and moves the current level to 1, and
        // the rebuilt level has that id.
        assertEquals(level.levelScore, Prefs.getInt("level_0", game.activity));
        assertEquals(1, AbstractGameActivity.getCurrentLevel());
        assertEquals(1, game.level().levelId);
        assertSame(game.activity.frameForMenu, AbstractGameActivity.menuAbstract.menuFrame.getParent());
        // Back on the menu after a win, the label shows only the score, with no "/total" part.
        assertEquals("" + level.levelScore, score());
        Game.assertNoErrors();
    }

    @Test
    public void pauseStopsTheLoopAndResumeRestartsIt() {
        Game game = new Game().frames(2);
        // While paused on the menu, tapping Level brings up the level picker. Its top margin stays
        // frozen while paused and moves on the first frame after resume, so the same loop also
        // drives the menu's motion.
        game.controller.pause();
        game.tap("Level");
        int top = pickerTop();
        game.frames(10);
        assertEquals(top, pickerTop());
        game.controller.resume();
        game.frames(1);
        assertNotEquals(top, pickerTop());
        game.tap("Start");
        Level level = game.level();
        game.frames(5);
        game.controller.pause();
        // While paused her y must not change at all across ten frames.
        float y = level.player.y;
        game.frames(10);
        assertEquals(y, level.player.y, 0);
        // Resumed, the loop steps at once and then once a tick.
        game.controller.resume();
        game.frames(5);
        assertEquals(y + 6 * 0.07f, level.player.y, 1e-4);
        Game.assertNoErrors();
    }

    /** A new game with its level started by the Start button; no sound played yet. */
    static Game started() {
        Game game = new Game().frames(2);
        game.tap("Start");
        // Clearing the played sounds leaves later counts to sounds of the play itself, not of the
        // menu.
        pool().clearPlayed();
        return game;
    }

    /**
     * Runs frames until done, at most 2000. With a level given, she is turned each frame toward
     * the road's next step.
     */
    static void run(Game game, Level steered, BooleanSupplier done) {
        // The loop stops at done or at the 2000-frame cap, whichever comes first. The assert below
        // fails if the cap was reached.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            if (steered != null) {
                Level.Girl girl = (Level.Girl) steered.player;
                // The step looked at is her y cut to an integer, plus one, so at y = 3.4 it is
                // step 4. A null step leaves her turn as it was. Otherwise she turns right exactly
                // when that step's x lies to her right.
                float[] next = steered.allSteps.get((int) girl.y + 1);
                if (next != null) girl.turnRight = next[0] > girl.x;
            }
            game.frames(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A touch on the main frame, as the screen sends it. */
    static void touch(int action, float x, float y) {
        // Down time and event time are both 0 and no meta state is set. The event is recycled back
        // to MotionEvent's pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        AbstractGameActivity.getMainFrame().dispatchTouchEvent(event);
        event.recycle();
    }

    /** The score label's text. */
    static String score() {
        ViewGroup main = AbstractGameActivity.getMainFrame();
        // The first ShadowLabel child of the main frame is taken as the score label; the method
        // returns null if there is none.
        for (int i = 0; i < main.getChildCount(); i++)
            if (main.getChildAt(i) instanceof ShadowLabel) return ((ShadowLabel) main.getChildAt(i)).getText().toString();
        return null;
    }

    static ShadowSoundPool pool() {
        try {
            // Sound keeps its SoundPool in a private static field, and Robolectric's shadow of
            // that pool records each playback by resource id.
            Field field = Sound.class.getDeclaredField("soundPool");
            field.setAccessible(true);
            return Shadows.shadowOf((SoundPool) field.get(null));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int played(int rawId) {
        // Counts the playbacks recorded for that raw resource since the last clearPlayed.
        return pool().getResourcePlaybacks(rawId).size();
    }

    /** Bonus and win sparks alive in the renderer. */
    static long sparks(Game game) throws ReflectiveOperationException {
        Field field = PointIskri.class.getDeclaredField("allIskri");
        field.setAccessible(true);
        // Only BonusIskri entries of the renderer's private allIskri list are counted; other spark
        // kinds are left out.
        return ((List<?>) field.get(((MyRenderer) game.renderer).pointIskri)).stream().filter(PointIskri.BonusIskri.class::isInstance).count();
    }

    static boolean splashAt(Game game, float x, float y) {
        for (float[] drop : ((MyRenderer) game.renderer).waterSurface.drops)
            if (drop[0] == x && drop[1] == y) return true;
        return false;
    }

    /** Save cleared; a new menu shown and a new, unstarted level made for the level reached. */
    static void assertRebuilt(Game game, Level old) {
        assertEquals(0, Prefs.getInt("save", game.activity));
        assertTrue(AbstractGameActivity.menuAbstract instanceof Menu);
        assertSame(game.activity.frameForMenu, AbstractGameActivity.menuAbstract.menuFrame.getParent());
        assertEquals(List.of(AbstractGameActivity.menuAbstract), AbstractGameActivity.getActiveViewStack());
        assertNotSame(old, game.level());
        assertFalse(game.level().isStarted());
    }

    /** Top of the level picker, the movable with two places. */
    static int pickerTop() {
        // The first movable frame with exactly two positions is taken as the picker. If none is
        // found, the test fails.
        for (BaseFrame frame : AbstractGameActivity.getAllMovable())
            if (frame.positions.length == 2) return frame.viewParams.topMargin;
        throw new AssertionError("no level picker");
    }
}
