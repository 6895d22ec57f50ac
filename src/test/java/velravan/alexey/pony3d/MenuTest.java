/*
 * Exercises the menus end to end: the level picker, settings, the paint view, the name field with
 * the rates panel, and back and exit. The static helpers here are shared with MenuRulesTest. app,
 * menu and top reach the application, the current MainMenu and the top stacked view. restart ends
 * the activity and builds a new Game, so stored state is read again. touch, drag, find, palette
 * and pixel drive and inspect views. Most tests end with Game.assertNoErrors.
 */
package velravan.alexey.pony3d;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.game.AbstractGameActivity;
import app.game.AbstractGameActivity.ControlType;
import app.menu.BaseFrame;
import app.menu.ColorPicker;
import app.menu.MainMenu;
import app.menu.SettingsMenu;
import app.util.Prefs;
import velravan.alexey.pony3d.GLES.MyRenderer;

/** Level picker, settings, paint, name and rates, back and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MenuTest {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainMenu menu() {
        return AbstractGameActivity.menuAbstract;
    }

    static Object top() {
        List<AbstractGameActivity.ViewStackItem> stack = AbstractGameActivity.getActiveViewStack();
        // The stack's last item is the view on top; an empty stack makes get throw
        // IndexOutOfBoundsException.
        return stack.get(stack.size() - 1);
    }

    /** Ends the running activity and starts the game anew, as a second launch does. */
    static Game restart(Game game) {
        // The old activity goes through pause, stop and destroy before the new Game starts
        // another, whose menu and renderer read Prefs afresh.
        game.controller.pause().stop().destroy();
        return new Game().frames(2);
    }

    /** The newest menu's level picker. */
    static MainMenu.LevelSelect picker() {
        // The loop does not stop at a match, so the last LevelSelect in getAllMovable is the one
        // returned.
        MainMenu.LevelSelect found = null;
        for (BaseFrame frame : AbstractGameActivity.getAllMovable())
            if (frame instanceof MainMenu.LevelSelect) found = (MainMenu.LevelSelect) frame;
        return found;
    }

    /** A slow drag that scrolls the row by dx. The finger goes down on a label, so the row takes
     * the drag from it at the first move past the touch slop; it rests before it lifts, so
     * nothing flings. */
    static void drag(View view, float dx) {
        // The first move goes 100 px against dx to pass the slop; the next moves exactly dx
        // further. For dx 300: down at 400, then 300, then 0.
        float x = 400 - Math.signum(dx) * 100;
        touch(view, MotionEvent.ACTION_DOWN, 400, 50, 0);
        touch(view, MotionEvent.ACTION_MOVE, x, 50, 10);
        touch(view, MotionEvent.ACTION_MOVE, x - dx, 50, 20);
        // Resting from 20 ms to 500 ms leaves no velocity at the lift.
        touch(view, MotionEvent.ACTION_MOVE, x - dx, 50, 500);
        touch(view, MotionEvent.ACTION_UP, x - dx, 50, 500);
    }

    static void touch(View view, int action, float x, float y, long time) {
        // downTime is 0 for every event, so all calls with times measured from 0 form one gesture.
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    static ImageView palette(ColorPicker picker) {
        return (ImageView) ((ViewGroup) picker.paintFrame.getChildAt(0)).getChildAt(0);
    }

    static int pixel(ImageView palette, int x, int y) {
        // Reads the bitmap behind the drawable, in bitmap pixels rather than the view's scaled
        // size.
        return ((BitmapDrawable) palette.getDrawable()).getBitmap().getPixel(x, y);
    }

    static MyRenderer renderer() {
        return (MyRenderer) AbstractGameActivity.getGameView().gameRenderer;
    }

    static <T extends View> T find(View root, Class<T> type) {
        // Depth first, root included; returns the first view of the type, or null.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void levelPickerShowsLevelsPicksTheirGamesAndOpensRemembered() {
        // With current level 2, labels 1 to 3 are open and two locks follow.
        Prefs.put("currentLevel", app(), 2);
        Game game = new Game().frames(2);
        MainMenu.LevelSelect picker = picker();
        // A spacer, labels 1..3, two locks showing the lock image.
        ViewGroup row = (ViewGroup) picker.scroller.getChildAt(0);
        // Six children: the spacer, three labels and two locks.
        assertEquals(6, row.getChildCount());
        assertEquals("3", ((TextView) row.getChildAt(3)).getText().toString());
        for (int i = 4; i < 6; i++)
            assertNotNull(((ImageView) ((ViewGroup) row.getChildAt(i)).getChildAt(0)).getDrawable());

        // Child 1 is label "1", level 0; clicking it picks that level and scrolls the row back to
        // 0.
        row.getChildAt(1).performClick();
        assertEquals(0, game.level().levelId);
        assertEquals(0, picker.scroller.getScrollX());
        // A slow drag one cell to the left scrolls to the label "2" (level 1).
        drag(picker.scroller, picker.scroller.cellSize);
        game.frames(5);
        assertEquals(1, game.level().levelId);

        // The level button moves the picker open a step per tick, and remembers it.
        assertEquals(picker.positions[0].top, picker.viewParams.topMargin);
        game.tap("Level");
        game.frames(1);
        assertEquals(picker.positions[0].top + picker.stepLenght, picker.viewParams.topMargin);
        game.frames(40);
        assertEquals(picker.positions[1].top, picker.viewParams.topMargin);
        game = restart(game);
        // The open position is restored after restart; closing it again stores levelsTarget 0.
        assertEquals(picker.positions[1].top, picker().viewParams.topMargin);
        game.tap("Level");
        game.frames(40);
        assertEquals(picker.positions[0].top, picker().viewParams.topMargin);
        assertEquals(0, Prefs.getInt("levelsTarget", app()));
        Game.assertNoErrors();
    }

    @Test
    public void settingsSetVolumeAndControlTypeShowVersionAndClose() {
        Game game = new Game().frames(2);
        MainMenu menu = menu();
        menu.settingsButton.controlledView.performClick();
        SettingsMenu settings = (SettingsMenu) top();
        assertSame(menu.menuFrame, settings.frame.getParent());
        // The frame's background is black at alpha 0xdd.
        assertEquals(0xdd000000, ((ColorDrawable) settings.frame.getBackground()).getColor());
        assertNotNull(Game.findText(settings.frame, "Version:  1.0"));
        // One frame runs before the touches, which depend on the bar's measured width and height.
        game.frames(1);
        // A tap on the volume bar sets the volume.
        SeekBar bar = find(settings.frame, SeekBar.class);
        // A tap at 30% of the bar must give progress between 10 and 50; the volume is progress /
        // 100, e.g. 30 gives 0.3.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.3f, bar.getHeight() / 2f, 0);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.3f, bar.getHeight() / 2f, 10);
        int progress = bar.getProgress();
        assertTrue("" + progress, progress > 10 && progress < 50);
        assertEquals(progress / 100f, AbstractGameActivity.getSound().getVolume(), 0);
        // A touch on the second control row picks swipes.
        View rows = (View) Game.findText(settings.frame, "Control").getParent();
        // Half the rows' height lies in the middle row, which is swipes.
        touch(rows, MotionEvent.ACTION_DOWN, 10, rows.getHeight() / 2f, 0);
        assertEquals(ControlType.swipes, AbstractGameActivity.controlType);

        // Close and back both detach settings, leaving the same menu on top inside frameForMenu.
        game.tap("Close");
        assertNull(settings.frame.getParent());
        assertSame(menu, top());
        menu.settingsButton.controlledView.performClick();
        settings = (SettingsMenu) top();
        game.activity.onBackPressed();
        assertNull(settings.frame.getParent());
        assertSame(menu, top());
        assertSame(game.activity.frameForMenu, menu.menuFrame.getParent());

        // The next start keeps the volume and applies the stored control type.
        AbstractGameActivity.controlType = ControlType.buttons;
        game = restart(game);
        assertEquals(ControlType.swipes, AbstractGameActivity.controlType);
        menu().settingsButton.controlledView.performClick();
        // The reopened bar shows the same stored progress.
        assertEquals(progress, find(((SettingsMenu) top()).frame, SeekBar.class).getProgress());
        Game.assertNoErrors();
    }

    @Test
    public void paintColoursEachPartKeepsItAndReturnsToMenu() {
        Game game = new Game().frames(2);
        MainMenu menu = menu();
        assertSame(menu.menuFrame, menu.paintButton.controlledView.getParent());
        // The paint button's left margin is the settings button's width, so it sits just right of
        // it.
        assertEquals(menu.settingsButton.positions[0].width, menu.paintButton.viewParams.leftMargin);
        menu.paintButton.controlledView.performClick();
        PaintActiveView view = (PaintActiveView) top();
        // Opening paint leaves it alone on the stack and detaches the menu frame.
        assertEquals(1, AbstractGameActivity.getActiveViewStack().size());
        assertNull(menu.menuFrame.getParent());
        game.frames(1);

        ImageView palette = palette(view.paint);
        String[] parts = {"Skirt", "Top", "Hair", "Castle"};
        // Spots are palette pixels, one per part in the order of parts.
        int[][] spots = {{45, 270}, {225, 270}, {405, 100}, {500, 400}};
        int[] colours = new int[4];
        for (int i = 0; i < 4; i++) {
            game.tap(parts[i]);
            touch(palette, MotionEvent.ACTION_DOWN, spots[i][0], spots[i][1], 0);
            colours[i] = pixel(palette, spots[i][0], spots[i][1]);
            assertEquals(colours[i], Prefs.getColor(parts[i], app()));
            // Spots are stored as fractions of the palette, under the part's name plus its index;
            // for Hair that is Hair2_x = 405 / palitraW.
            assertEquals(spots[i][0] / (float) view.paint.palitraW, Prefs.loadFloat(parts[i] + i + "_x", app()), 0);
            assertEquals(spots[i][1] / (float) view.paint.h, Prefs.loadFloat(parts[i] + i + "_y", app()), 0);
        }
        assertColours(colours);

        game.tap("Close");
        assertNull(view.controlledView.getParent());
        // Close leaves a new MainMenu, hence assertNotSame, attached to frameForMenu.
        assertNotSame(menu, menu());
        assertSame(game.activity.frameForMenu, menu().menuFrame.getParent());
        menu().paintButton.controlledView.performClick();
        view = (PaintActiveView) top();
        game.activity.onBackPressed();
        assertNull(view.controlledView.getParent());
        assertSame(game.activity.frameForMenu, menu().menuFrame.getParent());

        // After restart the renderer shows the four stored colours again.
        restart(game);
        assertColours(colours);
        Game.assertNoErrors();
    }

    /** The renderer's skirt, top, hair and castle colours are these pixels. */
    static void assertColours(int[] colours) {
        MyRenderer r = renderer();
        float[][] parts = {r.skirtColor, r.topColor, r.hairColor, r.castleColor};
        for (int i = 0; i < 4; i++) {
            // Each channel is divided by 256, so 255 becomes 0.99609375.
            assertEquals(Color.red(colours[i]) / 256f, parts[i][0], 0);
            assertEquals(Color.green(colours[i]) / 256f, parts[i][1], 0);
            assertEquals(Color.blue(colours[i]) / 256f, parts[i][2], 0);
        }
    }

    @Test
    public void nameIsFilteredCheckedStoredAndRegisteredAndRatesPanelToggles() throws Exception {
        // Levels 0 and 1 store 3 and 2, so the rates list shows the total 5.
        Prefs.put("currentLevel", app(), 1);
        Prefs.put("level_0", app(), 3);
        Prefs.put("level_1", app(), 2);
        Game game = new Game().frames(2);
        MainMenu menu = menu();
        MainMenu.RatesFrame rates = menu.ratesFrame;
        assertSame(menu.menuFrame, rates.controlledView.getParent());
        assertNotNull(Game.findText(rates.scrollView, "  5"));

        EditText name = menu.nameEditText;
        name.setText("Al");
        // setText itself sets no error; it comes only after the checker thread and the main Looper
        // run.
        assertNull(name.getError());
        menu.nameChecker.join(3000);
        ShadowLooper.idleMainLooper();
        assertEquals("Name is too short", String.valueOf(name.getError()));
        name.setText("Ann-Marie!");
        // The dash and the ! are dropped before storing.
        assertEquals("AnnMarie", name.getText().toString());
        assertEquals("AnnMarie", Prefs.get("login", app()));
        // Enter adds the name with its total, "AnnMarie  5", to the rates list.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNotNull(Game.findText(rates.scrollView, "AnnMarie  5"));

        // The panel rises from below to its strip; the rates button toggles it, remembered.
        game.frames(40);
        // After 40 frames the panel rests at positions[0]; the Rates button moves it to
        // positions[1].
        assertEquals(rates.positions[0].top, rates.viewParams.topMargin);
        game.tap("Rates");
        game.frames(40);
        assertEquals(rates.positions[1].top, rates.viewParams.topMargin);
        game = restart(game);
        rates = menu().ratesFrame;
        game.frames(40);
        // The raised panel is restored after restart; lowering it again stores ratesTarget 0.
        assertEquals(rates.positions[1].top, rates.viewParams.topMargin);
        game.tap("Rates");
        game.frames(40);
        assertEquals(rates.positions[0].top, rates.viewParams.topMargin);
        assertEquals(0, Prefs.getInt("ratesTarget", app()));
        Game.assertNoErrors();
    }

    @Test
    public void backClosesTheTopViewAndOnTheMenuAsksToExit() {
        Game game = new Game().frames(2);
        game.tap("Start");
        // stopCurrentLevelAfterGO brings up AdsOrRestart at once, without playing to a fall.
        game.level().stopCurrentLevelAfterGO();
        AdsOrRestart ads = (AdsOrRestart) top();
        // Back on that view closes it, leaves the level unstarted and shows the menu, without any
        // exit dialog yet.
        game.activity.onBackPressed();
        assertNull(ads.frame.getParent());
        assertFalse(game.level().isStarted());
        assertSame(game.activity.frameForMenu, menu().menuFrame.getParent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Back on the menu asks first; the negative button dismisses the dialog and keeps the
        // activity running.
        game.activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertFalse(game.activity.isFinishing());
        assertSame(game.activity.frameForMenu, menu().menuFrame.getParent());

        game.activity.onBackPressed();
        // The positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(game.activity.isFinishing());
        Game.assertNoErrors();
    }
}
