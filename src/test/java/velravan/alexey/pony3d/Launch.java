/*
 * Captures the decor view after 30 game ticks. It draws the view into an ARGB_8888 bitmap of the
 * view's own size, saves that bitmap as PNG at quality 100, then walks the view tree depth first
 * and prints each visible TextView's text.
 */
package velravan.alexey.pony3d;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs MainActivity under Robolectric for a second of game time, writes what the
 * screen shows to target/screen.png and prints the texts on it. Run with
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launch {
    @Test
    public void run() throws Exception {
        // Thirty ticks of 33 ms move the main Looper's clock 990 ms, with one frame drawn after
        // each tick.
        Game game = new Game().frames(30);
        View screen = game.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + screen.getWidth() + "x" + screen.getHeight() + " written to " + png.getAbsolutePath());
        print(screen);
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children, so text inside it
        // is never printed even if the child itself is VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        // length() > 0 leaves out TextViews that hold no text.
        if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println("  text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
