package app.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.SparseIntArray;

import app.game.AbstractGameActivity;
import app.util.BitmapLoader;

/**
 * The renderer's textures: each drawable is uploaded once, on first use, and its GL name is shared
 * by every reference to it (the first reference's filters apply).
 */
public class TextureCache {
    private final SparseIntArray textureIds = new SparseIntArray();

    public class TextureRef {
        final int resId, minFilter, magFilter;
        private int textureId;
        private boolean uploaded;

        public TextureRef(int resId) {
            this(resId, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
        }

        public TextureRef(int resId, int minFilter, int magFilter) {
            this.resId = resId;
            this.minFilter = minFilter;
            this.magFilter = magFilter;
        }

        /**
         * Call on the GL thread: uploads the drawable the first time and answers its GL name.
         */
        public int getTextureId() {
            if (!uploaded) {
                int index = textureIds.indexOfKey(resId);
                textureId = index >= 0 ? textureIds.valueAt(index) : upload();
                uploaded = true;
            }
            return textureId;
        }

        private int upload() {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
            Bitmap bitmap = BitmapLoader.load(AbstractGameActivity.getActivity(), resId, 0, 0, 0);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            bitmap.recycle();
            textureIds.put(resId, ids[0]);
            return ids[0];
        }
    }
}
