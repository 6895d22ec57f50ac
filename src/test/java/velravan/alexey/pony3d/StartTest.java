package velravan.alexey.pony3d;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import app.game.AbstractGameActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartTest {
    @Test
    public void startShowsMenuAndDrawsLevel() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(AbstractGameActivity.menuAbstract);
        app.render.GameRenderer r = AbstractGameActivity.getGameViewASD().gameRendererASD;
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH());
        for (int i = 0; i < 20; i++) { r.onDrawFrame(null); org.robolectric.shadows.ShadowLooper.idleMainLooper(33, java.util.concurrent.TimeUnit.MILLISECONDS); }
        assertTrue(r.meshLoader.isLoaded());
        System.out.println("screen " + AbstractGameActivity.getScreenW() + "x" + AbstractGameActivity.getScreenH());
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            if (item.type >= android.util.Log.WARN) System.out.println(item.tag + ": " + item.msg + " " + item.throwable);
    }
}
