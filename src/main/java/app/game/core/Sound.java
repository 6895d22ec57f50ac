/*
 * Clips are loaded into one static SoundPool, made on the first load, which plays at most four
 * streams at once with game usage. The sound and music volumes are stored in Prefs through the
 * activity.
 */
package app.game.core;

import android.media.AudioAttributes;
import android.media.SoundPool;

import app.game.AbstractGameActivity;
import app.util.Prefs;

/**
 * Short sounds through one SoundPool, played at the stored volume (1 when none is stored).
 */
public class Sound {
    public static int win, bonus, splash;
    private static SoundPool soundPool;

    public static int load(int rawId) {
        if (soundPool == null)
            soundPool = new SoundPool.Builder().setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
        // Loading is asynchronous in SoundPool, so playing the returned id before its load
        // completes may give silence.
        return soundPool.load(AbstractGameActivity.getActivity(), rawId, 1);
    }

    public void play(int soundId, float volume, int priority) {
        // For example, volume 0.5 with a stored 0.8 plays at 0.4 on both channels. Loop 0 plays
        // the clip once at normal rate.
        float v = volume * getVolume();
        soundPool.play(soundId, v, v, priority, 0, 1f);
    }

    public void pause() {
        // autoPause pauses every stream playing in the pool.
        if (soundPool != null) soundPool.autoPause();
    }

    public float getVolume() {
        return Prefs.getFloat("volume", AbstractGameActivity.getActivity(), 1f);
    }

    public void setVolume(float volume) {
        Prefs.saveFloat("volume", AbstractGameActivity.getActivity(), volume);
    }

    public float getMusicVolume() {
        return Prefs.getFloat("musicVolume", AbstractGameActivity.getActivity(), 1f);
    }

    public void setMusicVolume(float volume) {
        Prefs.saveFloat("musicVolume", AbstractGameActivity.getActivity(), volume);
    }
}
