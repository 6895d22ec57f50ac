/*
 * Re-exports string resource IDs from R as int constants, one field per string, for lookups of the
 * engine's own texts.
 */
package app.res;

import app.R;

/**
 * The engine's names for the strings it shows itself.
 */
public class StringIds {
    /**
     * Each field mirrors the R.string entry of the same name, so a missing string resource stops
     * the build here.
     */
    public static final int Close = R.string.Close;
    public static final int enterName = R.string.enterName;
    public static final int gameRates = R.string.gameRates;
    public static final int level = R.string.level;
    public static final int loadingText = R.string.loadingText;
    public static final int loginTooShort = R.string.loginTooShort;
    public static final int musicVolume = R.string.musicVolume;
    public static final int startButton = R.string.startButton;
    public static final int version = R.string.version;
    public static final int volume = R.string.volume;
}
