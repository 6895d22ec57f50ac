package velravan.alexey.pony3d;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.game.AbstractGameActivity;
import app.menu.MainMenu;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest {
    @Test
    public void startShowsMenuLoadsMeshesAndDrawsLevel() {
        Game game = new Game().frames(10);
        MainMenu menu = AbstractGameActivity.menuAbstract;
        assertTrue(menu instanceof Menu);
        assertSame(game.activity.frameForMenu, menu.menuFrame.getParent());
        assertNotNull(Game.findText(menu.menuFrame, "Start"));
        assertTrue(game.renderer.meshLoader.isLoaded());
        assertEquals(0, game.level().levelId);
        Game.assertNoErrors();
    }
}
