/*
 * Checks menu rules in detail. Each test prepares Prefs first, then builds a Game and ticks two
 * frames so the menu exists. It then drives views through the touch, drag, picker, menu, top,
 * palette and pixel helpers imported from MenuTest. The subjects are: level label colours, where a
 * dragged level row rests, filtering of the name field and its delayed short-name check, picking a
 * control row by touch height, and colour sampling in the paint view.
 */
package velravan.alexey.pony3d;

import static org.junit.Assert.*;
import static velravan.alexey.pony3d.MenuTest.*;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.game.AbstractGameActivity;
import app.game.AbstractGameActivity.ControlType;
import app.menu.MainMenu;
import app.menu.SettingsMenu;
import app.util.Prefs;

/** The rules the menus rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MenuRulesTest {

    @Test
    public void levelLabelsAreColouredByTheShareOfBonuses() {
        // Levels 0 and 5, created at the start, store their own bonus counts.
        int[][] stored = {{0, 0}, {3, 4}, {43, 64}, {4, 4}, {0, 0}, {0, 0}};
        // A count of 0 is never written, so those levels have no bonusesCount key.
        for (int i = 0; i < stored.length; i++) {
            Prefs.put("level_" + i, app(), stored[i][0]);
            if (stored[i][1] > 0) Prefs.put("bonusesCount_" + i, app(), stored[i][1]);
        }
        Prefs.put("currentLevel", app(), 5);
        new Game().frames(2);
        // Child 0 of the row is a spacer, so level i's label is child i + 1.
        ViewGroup row = (ViewGroup) picker().scroller.getChildAt(0);
        // None is red; 3/4: red falls and green rises above two thirds; 43/64 pads single hex
        // digits; all is green; so are no stored count and the current level, whatever it holds.
        int[] expected = {Color.RED, 0xffc04000, 0xfffc0400, Color.GREEN, Color.GREEN, Color.GREEN};
        for (int i = 0; i < expected.length; i++)
            assertEquals("level " + i, expected[i], ((TextView) row.getChildAt(i + 1)).getCurrentTextColor());
    }

    @Test
    public void dragPastHalfACellPicksTheCellUnderTheCentre() {
        Prefs.put("currentLevel", app(), 4);
        Game game = new Game().frames(2);
        MainMenu.LevelSelect picker = picker();
        // From level 4 back to 20 px short of label "3" (level 2).
        drag(picker.scroller, 2 * picker.scroller.cellSize - 20 - picker.scroller.getScrollX());
        game.frames(5);
        // After 5 frames the scroll stays exactly where the drag left it, 20 px short of two
        // cells, yet the level under the centre, 2, is picked.
        assertEquals(2 * picker.scroller.cellSize - 20, picker.scroller.getScrollX(), 0);
        assertEquals(2, game.level().levelId);
    }

    @Test
    public void nameKeepsLettersDigitsAndSpaceAndTheFirstTwenty() {
        new Game().frames(2);
        EditText name = menu().nameEditText;
        name.setText("a_b c9\u00c4Z!!x");
        assertEquals("ab c9Zx", name.getText().toString());
        assertEquals("ab c9Zx", Prefs.get("login", app()));
        // At 20 characters an appended letter is refused and the cursor stays at index 20.
        name.setText("abcdefghijklmnopqrst");
        name.append("u");
        assertEquals("abcdefghijklmnopqrst", name.getText().toString());
        assertEquals(20, name.getSelectionStart());
        // The 24-character text loses its dash and is cut to the first 20 of the 23 digits left.
        name.setText("1234567890-1234567890123");
        assertEquals("12345678901234567890", name.getText().toString());
        assertEquals("12345678901234567890", Prefs.get("login", app()));
    }

    @Test
    public void shortNameErrorComesOnlyForTheNewestEditAndIsNotStored() throws Exception {
        Prefs.put("login", app(), "Anna");
        new Game().frames(2);
        EditText name = menu().nameEditText;
        assertEquals("Anna", name.getText().toString());
        // A longer name typed within the second cancels the pending error.
        name.setText("Bo");
        // nameChecker is replaced by each edit, so the first one is kept here to wait on it after
        // the next edit.
        Thread pending = menu().nameChecker;
        name.setText("Bob");
        // join waits up to 3 s for the check; idleMainLooper then runs whatever it posted to the
        // main thread.
        pending.join(3000);
        ShadowLooper.idleMainLooper();
        assertNull(name.getError());
        assertEquals("Bob", Prefs.get("login", app()));
        name.setText("B");
        menu().nameChecker.join(3000);
        ShadowLooper.idleMainLooper();
        assertEquals("Name is too short", String.valueOf(name.getError()));
        // The one-letter name gets the error but is not written to login, which keeps "Bob".
        assertEquals("Bob", Prefs.get("login", app()));
    }

    @Test
    public void controlRowFollowsTouchYAndTheStoredTypeIsReadAtStart() {
        Prefs.put("controlType", app(), "buttons");
        Game game = new Game().frames(2);
        // The stored name "buttons" is read into controlType at start.
        assertEquals(ControlType.buttons, AbstractGameActivity.controlType);
        menu().settingsButton.controlledView.performClick();
        game.frames(1);
        // The rows' frame is the parent of the "Control" label.
        FrameLayout rows = (FrameLayout) Game.findText(((SettingsMenu) top()).frame, "Control").getParent();
        assertMarked(rows, 2);
        // Each row is a third of the frame's height. y rowH − 1 falls in row 0 (buttonsAndSwipes),
        // rowH in row 1 (swipes) and 3·rowH − 1 in row 2 (buttons). 3·rowH + 5, below the frame,
        // is also taken as row 2.
        int rowH = rows.getHeight() / 3;
        float[] ys = {rowH - 1, rowH, 3 * rowH - 1, 3 * rowH + 5};
        ControlType[] picked = {ControlType.buttonsAndSwipes, ControlType.swipes, ControlType.buttons, ControlType.buttons};
        for (int i = 0; i < ys.length; i++) {
            touch(rows, MotionEvent.ACTION_DOWN, 10, ys[i], 0);
            assertEquals(picked[i], AbstractGameActivity.controlType);
            // Each pick is stored at once under its enum name.
            assertEquals(picked[i].name(), Prefs.get("controlType", app()));
        }
        assertMarked(rows, 2);
        touch(rows, MotionEvent.ACTION_DOWN, 10, rowH, 0);
        assertMarked(rows, 1);

        // An unknown name, or a value that is no string, starts with buttons and swipes.
        Prefs.put("controlType", app(), "tilt");
        game = restart(game);
        assertEquals(ControlType.buttonsAndSwipes, AbstractGameActivity.controlType);
        Prefs.put("controlType", app(), 2);
        // controlType is a static field that outlives the activity, so it is set to swipes first
        // to show the restart really reads Prefs.
        AbstractGameActivity.controlType = ControlType.swipes;
        restart(game);
        assertEquals(ControlType.buttonsAndSwipes, AbstractGameActivity.controlType);
        // After the int value, the start writes "buttonsAndSwipes" back as a string.
        assertEquals("buttonsAndSwipes", Prefs.get("controlType", app()));
    }

    /** Only row i of the control rows shows the "on" mark. */
    static void assertMarked(FrameLayout rows, int i) {
        // The marks are the ImageViews at children 0, 2 and 4. Row i's bitmap must differ from the
        // other two, which share one bitmap object.
        Object[] marks = new Object[3];
        for (int r = 0; r < 3; r++)
            marks[r] = ((BitmapDrawable) ((ImageView) rows.getChildAt(2 * r)).getDrawable()).getBitmap();
        assertNotSame(marks[i], marks[(i + 1) % 3]);
        assertSame(marks[(i + 1) % 3], marks[(i + 2) % 3]);
    }

    @Test
    public void paletteIsSampledWhereTouchedAndEachPartKeepsItsSpot() {
        Game game = new Game().frames(2);
        menu().paintButton.controlledView.performClick();
        Paint paint = ((PaintActiveView) top()).paint;
        game.frames(1);
        ImageView palette = palette(paint);
        View cross = ((ViewGroup) palette.getParent()).getChildAt(1);
        // half is half the cross's width, so a left margin of x − half centres the cross on x.
        int w = paint.palitraW, h = paint.h, half = cross.getLayoutParams().width / 2;
        // White on top, black at the bottom, the hues across the middle.
        assertNear(Color.WHITE, pixel(palette, w / 2, 0));
        assertNear(Color.BLACK, pixel(palette, w / 2, h - 1));
        assertNear(Color.RED, pixel(palette, 0, h / 2));
        assertNear(Color.BLUE, pixel(palette, w / 3, h / 2));
        assertNear(Color.GREEN, pixel(palette, w * 2 / 3, h / 2));

        // Hair starts at its default spot; a touch past the corner is taken at the edge.
        game.tap("Hair");
        // Hair's default spot is 85.5% across and 49% down the palette.
        int x = (int) (w * 0.855f), y = (int) (h * 0.49f);
        assertEquals(x - half, ((FrameLayout.LayoutParams) cross.getLayoutParams()).leftMargin);
        // A channel maps to a float as value / 256, so 255 gives 0.99609375, never 1.
        assertEquals(Color.red(pixel(palette, x, y)) / 256f, renderer().hairColor[0], 0);
        // The touch at (−30, h + 50) is clamped to (0, h − 1), the bottom-left pixel, and stored
        // as fractions 0 and (h − 1)/h.
        touch(palette, MotionEvent.ACTION_DOWN, -30, h + 50, 0);
        int corner = pixel(palette, 0, h - 1);
        assertEquals(corner, Prefs.getColor("Hair", app()));
        assertEquals(0, Prefs.loadFloat("Hair2_x", app()), 0);
        assertEquals((h - 1f) / h, Prefs.loadFloat("Hair2_y", app()), 0);
        // Another part leaves hair's colour; hair chosen again puts the cross back on its spot.
        float[] hair = renderer().hairColor.clone();
        game.tap("Top");
        touch(palette, MotionEvent.ACTION_DOWN, w / 3, h / 2, 0);
        assertArrayEquals(hair, renderer().hairColor, 0);
        assertEquals(corner, Prefs.getColor("Hair", app()));
        game.tap("Hair");
        // The cross is centred again on (0, h − 1), so its margins are −half and h − 1 − half.
        assertEquals(-half, ((FrameLayout.LayoutParams) cross.getLayoutParams()).leftMargin);
        assertEquals(h - 1 - half, ((FrameLayout.LayoutParams) cross.getLayoutParams()).topMargin);
        Game.assertNoErrors();
    }

    static void assertNear(int expected, int actual) {
        // Compares the four 8-bit channels one by one, shifting by 0, 8, 16 and 24, and allows up
        // to 2 per channel. 0xfffe0102 passes for 0xffff0000.
        for (int shift = 0; shift < 32; shift += 8)
            assertEquals(String.format("%08x", actual), expected >>> shift & 0xff, actual >>> shift & 0xff, 2);
    }
}
