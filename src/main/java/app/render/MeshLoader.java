package app.render;

import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.game.AbstractGameActivity;

/**
 * Loads queued meshes one per frame on the GL thread. Meshes queue themselves from any thread.
 */
public class MeshLoader {
    private final LinkedList<Mesh> queue = new LinkedList<>();

    void add(Mesh mesh) {
        synchronized (queue) {
            queue.add(mesh);
        }
    }

    public boolean isLoaded() {
        synchronized (queue) {
            return queue.isEmpty();
        }
    }

    /**
     * Reads the first queued mesh's OBJ file, builds its parts and uploads them into GL buffers.
     * A file that cannot be read is logged and dropped, so the mesh stays not loaded.
     */
    public void loadStep() {
        Mesh mesh;
        synchronized (queue) {
            mesh = queue.poll();
        }
        if (mesh == null) return;
        try {
            readObj(mesh);
        } catch (IOException e) {
            AbstractGameActivity.getMyAnalitics().logException(e, "MeshLoader|" + mesh.file);
            return;
        }
        for (MeshData part : mesh.parts) {
            GameRenderer.createBuffers(part, mesh.scale, mesh.program);
            int[] buffers = new int[3];
            GLES20.glGenBuffers(3, buffers, 0);
            upload(buffers[0], part.vertexBuffer);
            upload(buffers[1], part.normalBuffer);
            upload(buffers[2], part.textureBuffer);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            part.gpuBufferIds = buffers;
        }
        mesh.loaded = true;
    }

    private static void upload(int bufferId, Buffer data) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, bufferId);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.capacity() * 4, data, GLES20.GL_STATIC_DRAW);
    }

    /**
     * Wavefront OBJ: `o name`, `v x y z`, `vt u v`, `vn x y z` and triangles `f v/vt/vn ...` with
     * 1-based indices counted over the whole file. Other lines are skipped.
     */
    private static void readObj(Mesh mesh) throws IOException {
        List<float[]> positions = new ArrayList<>(), texCoords = new ArrayList<>(), normals = new ArrayList<>();
        MeshData part = null;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AbstractGameActivity.getActivity().getAssets().open(mesh.file + ".obj"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                switch (words[0]) {
                    case "o":
                        part = null;
                        if (words.length > 1 && words[1].equals(mesh.name)) {
                            part = new MeshData(positions, texCoords, normals);
                            mesh.parts.add(part);
                        }
                        break;
                    case "v":
                        positions.add(floats(words, 3));
                        break;
                    case "vt":
                        texCoords.add(floats(words, 2));
                        break;
                    case "vn":
                        normals.add(floats(words, 3));
                        break;
                    case "f":
                        if (part != null)
                            for (int i = 1; i < words.length; i++) {
                                String[] index = words[i].split("/");
                                part.corners.add(new int[]{Integer.parseInt(index[0]), Integer.parseInt(index[1]), Integer.parseInt(index[2])});
                            }
                        break;
                }
            }
        }
    }

    private static float[] floats(String[] words, int count) {
        float[] values = new float[count];
        for (int i = 0; i < count; i++)
            values[i] = Float.parseFloat(words[i + 1]);
        return values;
    }
}
