/*
 * Hosts GameRenderer in a GLSurfaceView. The AttributeSet constructor calls initialization, which
 * creates the renderer, requests an ES 2.0 context and attaches the renderer. The no-argument
 * constructor skips this, so initialization must be called separately.
 */
package app.render;

import android.annotation.SuppressLint;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;

import app.game.AbstractGameActivity;

@SuppressLint("ViewConstructor")
public class GameView extends GLSurfaceView {
    public GameRenderer gameRenderer;

    public GameView() {
        super(AbstractGameActivity.getActivity());
    }

    @SuppressWarnings("unused")
    public GameView(AttributeSet attrs) {
        super(AbstractGameActivity.getActivity(), attrs);
        initialization();
    }

    public void createRenderer() {
        gameRenderer = new GameRenderer();
    }

    @SuppressLint("NewApi")
    public void initialization() {
        createRenderer();
        setEGLContextClientVersion(2);// Creating an OpenGL ES 2.0 context.
        setRenderer(gameRenderer);// Set the Renderer for drawing on the GLSurfaceView

        if (Build.VERSION.SDK_INT > 10)
            setPreserveEGLContextOnPause(true);
        // Frames are drawn only when requestRender is called or the surface changes.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }
}
