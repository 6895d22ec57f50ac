package app.game.core.level;

/**
 * Something that moves in the game's own coordinates, one step a frame.
 */
public abstract class MovingObject {
    public float x, y, z, size;

    public abstract void step();
}
