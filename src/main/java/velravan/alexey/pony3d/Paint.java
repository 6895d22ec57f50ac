/*
 * Builds the colour picker for four parts: skirt, top, hair and castle. For each part it reads a
 * stored colour from preferences and uses a fixed default when the stored value is 0. It writes
 * that colour's red, green and blue channels into the matching array of the game's renderer, then
 * adds a picker button given that same array. After all four are added, the first button is
 * clicked so the picker starts on it.
 */
package velravan.alexey.pony3d;

import app.game.AbstractGameActivity;
import app.util.Prefs;
import app.menu.ColorPicker;

import android.graphics.Color;

import velravan.alexey.pony3d.GLES.MyRenderer;

public class Paint extends ColorPicker {

    public Paint(int paintW, int paintH) {
        super(paintW, paintH);

        // Shrinks the inherited button height to three quarters with integer division, e.g. 80
        // becomes 60.
        buttonsH = buttonsH*3/4;
        float[] PALETTE_1 = new float[]{0.17f, 0.29f};
        int skirtColor = Prefs.getColor(AbstractGameActivity.getActivity().getString(R.string.skirt),AbstractGameActivity.getActivity());
        // A stored value of 0 counts as unset, so fully transparent black can never be kept and is
        // replaced by the default.
        if (skirtColor == 0) skirtColor = 0xffbd2ac1;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).skirtColor[0] = Color.red(skirtColor)/256f;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).skirtColor[1] = Color.green(skirtColor)/256f;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).skirtColor[2] = Color.blue(skirtColor)/256f;
        // The channels above are divided by 256, so a channel of 255 becomes about 0.996 and never
        // exactly 1.
        addButton(((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).skirtColor, AbstractGameActivity.getActivity().getString(R.string.skirt),PALETTE_1);

        float[] PALETTE_2 = new float[]{0.17f, 0.29f};
        int topColor = Prefs.getColor(AbstractGameActivity.getActivity().getString(R.string.top),AbstractGameActivity.getActivity());
        if (topColor == 0) topColor = 0xffbd2ac1;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).topColor[0] = Color.red(topColor)/256f;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).topColor[1] = Color.green(topColor)/256f;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).topColor[2] = Color.blue(topColor)/256f;
        addButton(((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).topColor,AbstractGameActivity.getActivity().getString(R.string.top),PALETTE_2);

        float[] PALETTE_3 = new float[]{0.855f, 0.49f};
        int hairColor = Prefs.getColor(AbstractGameActivity.getActivity().getString(R.string.hair),AbstractGameActivity.getActivity());
        if (hairColor == 0) hairColor = 0xfffde500;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).hairColor[0] = Color.red(hairColor)/256f;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).hairColor[1] = Color.green(hairColor)/256f;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).hairColor[2] = Color.blue(hairColor)/256f;
        addButton(((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).hairColor,AbstractGameActivity.getActivity().getString(R.string.hair),PALETTE_3);

        float[] PALETTE_4 = new float[]{0.17f, 0.29f};
        int castleColor = Prefs.getColor(AbstractGameActivity.getActivity().getString(R.string.castle),AbstractGameActivity.getActivity());
        if (castleColor == 0) castleColor = 0xffbd2ac1;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).castleColor[0] = Color.red(castleColor)/256f;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).castleColor[1] = Color.green(castleColor)/256f;
        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).castleColor[2] = Color.blue(castleColor)/256f;
        addButton(((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).castleColor,AbstractGameActivity.getActivity().getString(R.string.castle),PALETTE_4);

        // Index 0 is the skirt button, the first one added above.
        buttons.get(0).click();

    }
}
