package app.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of a mesh: one OBJ object block. The raw lists are the whole file's, since face
 * indices count from the start of the file; faces are this part's own.
 */
public class MeshData {
    List<float[]> positions, texCoords, normals;
    /**
     * One int[3] per face corner: 1-based position, texture coordinate and normal indices.
     */
    final List<int[]> corners = new ArrayList<>();

    public float[] mVertexCoords, normalVertices, textureVertices;
    public int vertexes;
    FloatBuffer vertexBuffer, normalBuffer, textureBuffer;
    /**
     * GL buffer names: 0 positions, 1 normals, 2 texture coordinates. Null until uploaded.
     */
    public int[] gpuBufferIds;

    MeshData(List<float[]> positions, List<float[]> texCoords, List<float[]> normals) {
        this.positions = positions;
        this.texCoords = texCoords;
        this.normals = normals;
    }

    /**
     * Expands the face corners into flat arrays, one entry per drawn vertex. OBJ puts v = 0 at
     * the image's bottom and GL at the bitmap's first row, so v is flipped.
     */
    public void createArrays() {
        vertexes = corners.size();
        mVertexCoords = new float[vertexes * 3];
        normalVertices = new float[vertexes * 3];
        textureVertices = new float[vertexes * 2];
        for (int i = 0; i < vertexes; i++) {
            int[] corner = corners.get(i);
            System.arraycopy(positions.get(corner[0] - 1), 0, mVertexCoords, i * 3, 3);
            float[] uv = texCoords.get(corner[1] - 1);
            textureVertices[i * 2] = uv[0];
            textureVertices[i * 2 + 1] = 1f - uv[1];
            System.arraycopy(normals.get(corner[2] - 1), 0, normalVertices, i * 3, 3);
        }
    }

    /**
     * Multiplies the x, y and z of every vertex by scale[0], scale[1] and scale[2].
     */
    public static void preScale(MeshData mesh, float[] scale) {
        for (int i = 0; i < mesh.mVertexCoords.length; i++)
            mesh.mVertexCoords[i] *= scale[i % 3];
    }

    public void createFloatBuffers() {
        vertexBuffer = toBuffer(mVertexCoords);
        normalBuffer = toBuffer(normalVertices);
        textureBuffer = toBuffer(textureVertices);
    }

    private static FloatBuffer toBuffer(float[] array) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(array).position(0);
        return buffer;
    }
}
