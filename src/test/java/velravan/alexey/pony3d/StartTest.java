/*
 * Covers start-up with two Robolectric checks. After ten frames a new game must show the Menu
 * inside frameForMenu, with a Start button, loaded meshes and level 0. The second check swaps in a
 * GLES20 shadow that remembers the last glUseProgram argument. It confirms that after
 * spotLight.use() the current program is that program's private programId, the one GL draws with.
 */
package velravan.alexey.pony3d;

import static org.junit.Assert.*;

import android.opengl.GLES20;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.lang.reflect.Field;

import app.game.AbstractGameActivity;
import app.menu.MainMenu;
import app.render.ShaderUtils;

/**
 * 360 by 640 dp at xxhdpi, three pixels per dp, gives a 1080 by 1920 pixel screen.
 */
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

    /** Robolectric's GLES20 that also keeps the program GL draws with. */
    @Implements(GLES20.class)
    public static class GlProgram extends ShadowGLES20 {
        /**
         * Holds the last program id passed to glUseProgram. It is static because the shadowed
         * method is static, and it starts at 0.
         */
        static int current;

        @Implementation
        protected static void glUseProgram(int program) {
            current = program;
        }
    }

    @Test
    @Config(shadows = GlProgram.class)
    public void theProgramUsedAfterTheTextProgramIsBuiltIsTheOneGlDrawsWith() throws Exception {
        // The surface makes the spot light program current, then builds the text program.
        Game game = new Game();
        ShaderUtils.SpotLightProgram spotLight = game.renderer.programTextured_ambiLight_2SpotLight;
        spotLight.use();
        // programId is private in ShaderUtils.Program, so it is read through reflection.
        Field id = ShaderUtils.Program.class.getDeclaredField("programId");
        id.setAccessible(true);
        // A nonzero id shows that use() really reached glUseProgram with a built program.
        assertNotEquals(0, GlProgram.current);
        assertEquals(id.get(spotLight), GlProgram.current);
    }
}
