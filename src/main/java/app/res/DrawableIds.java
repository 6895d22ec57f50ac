/*
 * Re-exports drawable resource IDs from the generated R class as int constants, one field per
 * drawable and named like its R field, for any code that needs a drawable resource ID.
 */
package app.res;

import app.R;

/**
 * The engine's names for the drawables it shows itself.
 */
public class DrawableIds {
    /**
     * Each value is read straight from R.drawable under the same name, so a drawable removed or
     * renamed in the resources stops the build here rather than failing at lookup.
     */
    public static final int bonus = R.drawable.bonus;
    public static final int button_0_decor = R.drawable.button_0_decor;
    public static final int button_0_fon = R.drawable.button_0_fon;
    public static final int button_1_decor = R.drawable.button_1_decor;
    public static final int button_1_fon = R.drawable.button_1_fon;
    public static final int eye_calibration = R.drawable.eye_calibration;
    public static final int frame1 = R.drawable.frame1;
    public static final int frame2 = R.drawable.frame2;
    public static final int krestik = R.drawable.krestik;
    public static final int levels_separator = R.drawable.levels_separator;
    public static final int play = R.drawable.play;
    public static final int rates_fon = R.drawable.rates_fon;
    public static final int settings = R.drawable.settings;
    public static final int strings_fon = R.drawable.strings_fon;
    public static final int vr_icon = R.drawable.vr_icon;
    public static final int zamok = R.drawable.zamok;
}
