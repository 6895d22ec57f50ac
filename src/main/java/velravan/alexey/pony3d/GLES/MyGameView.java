package velravan.alexey.pony3d.GLES;

import android.annotation.SuppressLint;

import app.render.GameView;
import velravan.alexey.pony3d.MainActivity;

@SuppressLint("ViewConstructor")
public class MyGameView extends GameView {

    MainActivity activity;

    public MyGameView(MainActivity activity) {
        this.activity = activity;
        initialization();
    }
    /**
     * Paint casts gameRenderer to MyRenderer, so this must create that type.
     */
    @Override
    public void createRenderer() {
        gameRenderer = new MyRenderer();
    }

}
