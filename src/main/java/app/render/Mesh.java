package app.render;

import java.util.ArrayList;
import java.util.List;

/**
 * A model read from assets/&lt;file&gt;.obj: one part per object block called name, in file order
 * (the pony's parts are its animation frames). The loader fills parts on the GL thread and then
 * sets loaded.
 */
public class Mesh {
    final String file, name;
    final float scale;
    final int program;
    /**
     * The render layer the caller gave; nothing reads it yet.
     */
    final int renderLayer;
    public final List<MeshData> parts = new ArrayList<>();
    public volatile boolean loaded;
    public float[] color;
    public boolean alwaysVisible;

    public Mesh(MeshLoader loader, String file, String name, float scale, float[] color, int program) {
        this(loader, file, name, scale, color, program, 0);
    }

    public Mesh(MeshLoader loader, String file, String name, float scale, float[] color, int program, int layer) {
        this.file = file;
        this.name = name;
        this.scale = scale;
        this.color = color;
        this.program = program;
        this.renderLayer = layer;
        loader.add(this);
    }

    /**
     * Starts white, since the callers of this form tint their elements' copies of the colour.
     */
    public Mesh(MeshLoader loader, float scale, String file, String name, int program) {
        this(loader, file, name, scale, new float[]{1, 1, 1, 1}, program, 0);
    }
}
