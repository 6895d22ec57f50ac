package app.menu;

/**
 * A place on the screen in pixels: size and top-left corner.
 */
public class ButtonBounds {
    public int width, height, top, left;

    public ButtonBounds(int width, int height, int top, int left) {
        this.width = width;
        this.height = height;
        this.top = top;
        this.left = left;
    }
}
