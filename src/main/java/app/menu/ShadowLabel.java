package app.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import app.game.AbstractGameActivity;

/**
 * A label with a dark shadow, readable over the game.
 */
public class ShadowLabel extends TextView {

    public ShadowLabel(Context context) {
        super(context);
        setShadowLayer(3, 2, 2, Color.BLACK);
    }

    /**
     * Large bold text, for messages over the whole screen.
     */
    public void applyStyle() {
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) / 10f);
    }
}
