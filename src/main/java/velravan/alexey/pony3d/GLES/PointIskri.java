/*
 * Renders short-lived point-particle effects with GLES20. Each effect is a set of points whose
 * positions are built on the CPU, either from random shapes or from the lit pixels of text drawn
 * into a bitmap, and stored in a direct FloatBuffer. On the first draw that buffer is uploaded
 * once to a GL vertex buffer, and the points are drawn through the shared AnimatedTextProgram with
 * the spark texture. Every effect adds itself to the shared allIskri list when constructed and
 * takes itself out when its lifetime ends or its buffer cannot be built; each add, remove and
 * contains call here locks that list. Bonus and finish sparks reuse a small pool of uploaded
 * buffers instead of uploading new ones.
 */
package velravan.alexey.pony3d.GLES;

import app.util.BitmapLoader;
import app.game.AbstractGameActivity;
import app.render.ShaderUtils;
import app.render.TextureCache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import velravan.alexey.pony3d.Level;
import velravan.alexey.pony3d.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Random;

/**
 * Holds the renderer, the spark texture and the shader program that every inner effect draws with,
 * plus the live list and two pools of GL buffer ids.
 */
public class PointIskri {
    private MyRenderer myRenderer;
    private ShaderUtils.AnimatedTextProgram program_animatedText;
    private TextureCache.TextureRef iskriTexture;
    /**
     * Live effects. Constructors add to it and every removal path takes from it, always under a
     * lock on the list itself.
     */
    final ArrayList<Iskri> allIskri = new ArrayList<Iskri>();
    /**
     * GL buffer ids shared by BonusIskri. It grows to at most three entries; after that, new
     * instances reuse an entry instead of uploading.
     */
    private ArrayList<Integer> bonusIskriBuffer = new ArrayList<>();
    /**
     * GL buffer ids shared by FinishIskri, capped at ten entries the same way.
     */
    private ArrayList<Integer> finishIskriBuffer = new ArrayList<>();


    PointIskri(MyRenderer renderer) {
        myRenderer = renderer;
        iskriTexture = myRenderer.textureCache.new TextureRef(R.drawable.iskra, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
        program_animatedText = new ShaderUtils.AnimatedTextProgram();

    }


    /**
     * One particle set. Its counts are set first, a load method fills floatBuf, and the first draw
     * uploads floatBuf to glbuf and drops it; subclasses rebuild modelMatrix on each draw.
     */
    abstract class Iskri {
        /**
         * Three floats (x, y, z) per particle and four bytes per float; setParticlesCount keeps
         * the three counts in step.
         */
        int particlesCount, floatsCount, bytesCount;
        /**
         * Stays null until the upload succeeds, and the draw methods use null to mean "not
         * uploaded yet".
         */
        Integer glbuf;
        FloatBuffer floatBuf;
        float[] modelMatrix;
        float[] identityMatrix;
        float[] color;
        float pointSize;

        Iskri() {
            synchronized (allIskri) {
                allIskri.add(this);
            }
        }

        Iskri(int particlesCount) {
            this();
            setParticlesCount(particlesCount);
        }

        /**
         * Builds unit vectors on the upper half circle in the xz plane, with y left at 0. z = (1 -
         * r1*r2) * 0.5 lies in (0, 0.5], and because the product of two uniform values leans
         * toward 0, z leans toward 0.5. Example: x 0.3, z 0.4 gives length 0.5 and the point (0.6,
         * 0, 0.8).
         */
        void loadHalfCirclePixels() {
            float[] buffer = new float[floatsCount];
            Random r = new Random();
            for (int i = 0; i + 2 < floatsCount; i += 3) {
                buffer[i] = r.nextFloat() - 0.5f;// x
                buffer[i + 2] = (1-r.nextFloat()* r.nextFloat()) * 0.5f;// z
                float hyp_xy = (float) Math.hypot(buffer[i], buffer[i + 2]);
                if (hyp_xy == 0.0f)
                    hyp_xy = 0.000001f;
                buffer[i] /= hyp_xy;
                buffer[i + 2] /= hyp_xy;
            }
            createBuffer(buffer);
        }

        /**
         * Builds directions on the upper hemisphere (z >= 0), normalised to length 1. Because the
         * samples come from a box, they are not evenly spread over the surface.
         */
        void loadHalfSfereRandomPixels() {
            float[] buffer = new float[floatsCount];
            Random r = new Random();
            for (int i = 0; i < floatsCount; i += 3) {
                buffer[i] = r.nextFloat() - 0.5f;// x
                buffer[i + 1] = r.nextFloat() - 0.5f;// y
                buffer[i + 2] = r.nextFloat() * 0.5f;// z
                float hyp_xy = (float) Math.hypot(buffer[i], buffer[i + 1]);
                float hyp_xyz = (float) Math.hypot(hyp_xy, buffer[i + 2]);
                // With all three components at zero, dividing by this tiny value keeps the point
                // at the origin instead of producing NaN from 0/0.
                if (hyp_xyz == 0.0f)
                    hyp_xyz = 0.000001f;
                buffer[i] /= hyp_xyz;
                buffer[i + 1] /= hyp_xyz;
                buffer[i + 2] /= hyp_xyz;
            }
            createBuffer(buffer);
        }

        /**
         * Same as the hemisphere but over the whole sphere. A zero-length sample is left at the
         * origin, and the built buffer is returned.
         */
        FloatBuffer loadSfereRandomPixels() {
            float[] buffer = new float[floatsCount];
            Random r = new Random();
            for (int i = 0; i < floatsCount; i += 3) {
                buffer[i] = r.nextFloat() - 0.5f;// x
                buffer[i + 1] = r.nextFloat() - 0.5f;// y
                buffer[i + 2] = r.nextFloat() - 0.5f;// z
                float hyp_xy = (float) Math.hypot(buffer[i], buffer[i + 1]);
                float hyp_xyz = (float) Math.hypot(hyp_xy, buffer[i + 2]);
                if (hyp_xyz != 0)
                {
                    buffer[i] /= hyp_xyz;
                    buffer[i + 1] /= hyp_xyz;
                    buffer[i + 2] /= hyp_xyz;
                }
            }
            return createBuffer(buffer);
        }

        /**
         * Turns every pixel whose RGB is non-zero (alpha ignored) into a point in [-1, 1], with
         * the y axis flipped so row 0 is at the top. Example on a 100x100 bitmap: pixel (50, 25)
         * becomes (0.0, 0.5, 0).
         */
        void loadPixels(Bitmap mybitmap) {
            int[] pixels = getPixels(mybitmap);
            int i = 0;
            ArrayList<Float> aList = new ArrayList<Float>();
            for (int h = 0; h < mybitmap.getHeight(); h++) {
                for (int w = 0; w < mybitmap.getWidth(); w++) {
                    if ((pixels[i++] & 0xffffff) != 0) {
                        aList.add(2f * w * 1f / mybitmap.getWidth() - 1f);
                        aList.add(-2f * h * 1f / mybitmap.getHeight() + 1f);
                        aList.add(0f);
                    }
                }
            }
            // Counts come from the pixels actually found, so createBuffer's length check passes.
            setParticlesCount(aList.size() / 3);
            float[] buffer = new float[aList.size()];
            for (i = 0; i < aList.size(); i++)
                buffer[i] = aList.get(i);
            createBuffer(buffer);
        }

        /**
         * Uses the argument, not the field. createBuffer rejects the result unless particlesCount
         * * 3 equals floatsCount.
         */
        void loadCubeRandomPixels(int particlesCount) {
            float[] buffer = new float[particlesCount * 3];
            Random r = new Random();
            for (int j = 0; j < particlesCount * 3; j += 3) {
                buffer[j] = r.nextFloat() - 0.5f;// x
                buffer[j + 1] = r.nextFloat() - 0.5f;// y
                buffer[j + 2] = r.nextFloat() - 0.5f;// z
            }
            createBuffer(buffer);
        }

        /**
         * Draws the lines of text in white, centred, on an opaque black background, because
         * loadPixels keeps only non-black pixels. Anti-aliasing is off so glyph edges do not turn
         * into extra grey points.
         */
        Bitmap generateBitmap(String TextToDraw, int w, int h) {
            Bitmap mybitmap = BitmapLoader.createBitmap(w, h, Bitmap.Config.ARGB_4444);
            if (mybitmap == null)
                return null;
            Canvas c = new Canvas(mybitmap);
            mybitmap.eraseColor(0xff000000);
            Paint paint = new Paint();
            int textHeight = 0;
            float textWidth = 0;
            int size = 0;
            String[] s = TextToDraw.split("\n");
            int[] textH = new int[s.length];

            // grow the text until it fills the width or 60% of the height
            while (textWidth < w && textHeight < h * 0.6f) {
                paint.setTextSize(++size + 1);
                textHeight = 0;
                for (int j = 0; j < s.length; j++) {
                    textWidth = Math.max(paint.measureText(s[j]), textWidth);
                    Rect r = new Rect();
                    paint.getTextBounds(s[j], 0, s[j].length(), r);
                    textH[j] = r.height();
                    textHeight += textH[j];
                }
            }
            paint.setTextSize(size);

            paint.setAntiAlias(false);
            paint.setARGB(0xff, 0xff, 0xff, 0xff);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.SANS_SERIF);

            // Centres the block vertically: h 100 and textHeight 40 put the first line's top at
            // 30. Each baseline sits 70% of the way down its line.
            int y = (h - textHeight) / 2;
            for (int i = 0; i < s.length; i++) {
                c.drawText(s[i], w / 2, y + textH[i] * 0.7f, paint);
                y += textH[i];
            }
            return mybitmap;
        }

        /**
         * A length that differs from floatsCount unregisters this effect and returns null. On
         * success floatBuf is rewound to position 0 for the upload. If allocation fails, the error
         * is logged and floatBuf keeps its previous value.
         */
        FloatBuffer createBuffer(float[] buffer) {
            if (buffer == null || buffer.length != floatsCount) {
                synchronized (allIskri) {
                    allIskri.remove(this);
                }
                return null;
            }
            try {
                // Direct, native-order storage is what GLES20 reads from; bytesCount is
                // floatsCount * 4 bytes, e.g. 10 particles give 30 floats and 120 bytes.
                floatBuf = ByteBuffer.allocateDirect(bytesCount).order(ByteOrder.nativeOrder()).asFloatBuffer();
                floatBuf.put(buffer);
                floatBuf.position(0);
            } catch (Exception e) {
                AbstractGameActivity.getMyAnalitics().logException(e, "createBuffer(float[] buffer)");
            }
            return floatBuf;
        }

        /**
         * Uploads once and then drops the CPU copy. Without a matching floatBuf the effect is
         * unregistered and glbuf stays null, so the draw methods skip drawing.
         */
        void loadFloatBufferToGL() {
            if (floatBuf != null && floatBuf.capacity() == floatsCount) {
                Log.e("Iskri", "loadFloatBufferToGL");
                int[] buffers = new int[1];
                GLES20.glGenBuffers(1, buffers, 0);
                glbuf = buffers[0];
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, glbuf);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, bytesCount, floatBuf, GLES20.GL_STATIC_DRAW);
                // Resets the GL_ARRAY_BUFFER binding to 0 so whatever draws next does not inherit
                // this buffer.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                floatBuf.clear();
                floatBuf = null;
            } else
                synchronized (allIskri) {
                    allIskri.remove(this);
                }

        }

        /**
         * Passes an identity matrix in the slot where drawInWorldPosition passes the default
         * projection. The program and the GL buffer are created lazily on the first call.
         */
        void drawInScreenPosition() {
            if (program_animatedText == null) {
                program_animatedText = new ShaderUtils.AnimatedTextProgram();
            }
            program_animatedText.use();
            if (glbuf == null) {
                loadFloatBufferToGL();
            }
            if (identityMatrix == null) {
                identityMatrix = new float[16];
                ShaderUtils.setIdentity(identityMatrix);
            }
            if (glbuf != null)
                program_animatedText.drawText(particlesCount, glbuf.intValue(), iskriTexture, color, modelMatrix, identityMatrix, false,pointSize);
        }

        void drawInWorldPosition() {
            if (program_animatedText == null) {
                program_animatedText = new ShaderUtils.AnimatedTextProgram();
            }
            program_animatedText.use();
            if (glbuf == null) {
                loadFloatBufferToGL();
            }

            if (glbuf != null)
                program_animatedText.drawText(particlesCount, glbuf.intValue(), iskriTexture, color, modelMatrix, ShaderUtils.Program.defaultProjection, true,pointSize);
        }

        /**
         * Example: 30 particles give 90 floats and 360 bytes.
         */
        void setParticlesCount(int particlesCount) {
            this.particlesCount = particlesCount;
            this.floatsCount = this.particlesCount * 3;
            this.bytesCount = floatsCount * 4;
        }

        abstract void draw();

        void remove() {
            synchronized (allIskri) {
                allIskri.remove(this);
            }
        }

        /**
         * Recycles the bitmap after copying its pixels, so the bitmap is used up by this call.
         */
        int[] getPixels(Bitmap bitmap) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            bitmap.recycle();
            return pixels;
        }

    }

    /**
     * On each draw, size grows, the z velocity drops by a fixed step, and the point size shrinks
     * with the remaining life. With speed 0.05 and step 0.002, the set rises 0.6 over 24 draws and
     * then falls.
     */
    private class FallingIskri extends Iskri {

        float x, y, z;
        float size = 0.1f;
        float zSpeed = 0.05f;
        int lifeTime = 100;
        float sizeIncreaser = 0.02f;
        float zSpeedDecreaser = 0.002f;
        /**
         * Grows with the screen: a 1080+1920 screen gives 0.3.
         */
        float pointSizeKoef = (AbstractGameActivity.getScreenH() +  AbstractGameActivity.getScreenW()) / 10000f;

        private FallingIskri(float x, float y, float z, float[] color, int particlesCount) {
            super(particlesCount);
            this.x = x;
            this.y = y;
            this.z = z;
            this.modelMatrix = new float[16];
            this.color = color;
        }

        @Override
        void draw() {
            size += sizeIncreaser;
            zSpeed -= zSpeedDecreaser;
            z += zSpeed;
            // The post-decrement makes the first draw use the full lifeTime, for example 0.3 * 100
            // = 30.
            pointSize = pointSizeKoef*lifeTime--;
            // The matrix is rebuilt from identity on each draw so transforms do not pile up.
            ShaderUtils.setIdentity(modelMatrix);
            ShaderUtils.translate(x, y, z, modelMatrix);
            ShaderUtils.scale(size, size, size, modelMatrix);
            drawInWorldPosition();
            // The effect is unregistered once lifeTime reaches 0, which takes 100 draws at the
            // default.
            if (lifeTime <= 0) remove();
        }

        @Override
        void remove() {
            synchronized (allIskri) {
                allIskri.remove(this);
            }
        }
    }

    /**
     * 30 particles at the z of the level's last step, with a colour picked at random from the
     * level palette. It starts with zero speed, so it only falls, and at a fixed size of 10.
     */
    class FinishIskri extends FallingIskri {
        FinishIskri(float x,float y) {
            super(x , y, myRenderer.levelToDraw.allSteps.get(myRenderer.levelToDraw.levelSize - 1)[2],
                    myRenderer.levelToDraw.myColors[new Random().nextInt(myRenderer.levelToDraw.myColors.length)], 30);
            size = 10f;
            zSpeed = 0f;
            lifeTime = 100;
            sizeIncreaser = 0f;
            zSpeedDecreaser = 0.002f;
            pointSizeKoef = (AbstractGameActivity.getScreenH() +  AbstractGameActivity.getScreenW()) / 300f;

        }

        @Override
        void loadFloatBufferToGL() {
            // The first ten uploads each generate fresh hemisphere points. Later instances borrow
            // a pooled id chosen by the renderer's frame counter, and the pool keeps that id so it
            // stays shared.
            if(finishIskriBuffer.size()<10) {
                loadHalfSfereRandomPixels();
                super.loadFloatBufferToGL();
                if(glbuf!=null)
                finishIskriBuffer.add(glbuf);
            }else {
                glbuf = finishIskriBuffer.get(MyRenderer.frame%finishIskriBuffer.size());
            }

        }
    }

    public class BonusIskri extends FallingIskri {
        public BonusIskri(float x, float y, float z, float[] color) {
            super(x, y, z, color, 10);
            size = 0.3f;
            zSpeed = 0.05f;
            lifeTime = 100;
            sizeIncreaser = 0.05f;
            zSpeedDecreaser = 0.002f;
            pointSizeKoef = (AbstractGameActivity.getScreenH() +  AbstractGameActivity.getScreenW()) / 600f;
        }

        /**
         * Position comes from the bonus's road step (x, y) and the z the renderer computes for it.
         */
        public BonusIskri(Level.Bonus bonus) {
            this(bonus.roadStep[0], bonus.roadStep[1], myRenderer.calculateBonusZ(bonus), bonus.color);
        }

        @Override
        void loadFloatBufferToGL() {
            // The first three uploads each make new sphere points. Later instances pick a pooled
            // id by the whole part of |y|: y -7.4 gives 7 % 3 = 1.
            if(bonusIskriBuffer.size()<3) {
                loadSfereRandomPixels();
                super.loadFloatBufferToGL();
                if(glbuf!=null)
                bonusIskriBuffer.add(glbuf);
            }else {
                glbuf = bonusIskriBuffer.get((int) Math.abs(this.y)%bonusIskriBuffer.size());
            }

        }
    }

    /**
     * Text rendered as points from a 100x100 bitmap. It is shown through show(), grows by 0.01 on
     * each draw, and unregisters itself after lifeTime runs out.
     */
    public class TextOnScreenIskri extends Iskri {
        float x, y, z;
        float size = 0.1f;
        int timeToShow;
        int lifeTime;

      TextOnScreenIskri(String text, int time, float[] color) {
            super();
            timeToShow = time;
            long t=System.currentTimeMillis();
            loadPixels(generateBitmap(text, 100, 100));
            this.modelMatrix = new float[16];
            this.color = color;
            pointSize = (AbstractGameActivity.getScreenH() + AbstractGameActivity.getScreenW()) / 50;
          Log.e("TMP", text + "  TextOnScreenIskri = " + (System.currentTimeMillis() - t));
        }

        @Override
        void draw() {
            size += 0.01f;
            // Point size follows the growth: at size 0.11 on a 3000-pixel sum, 3000 / 60 * 0.11 =
            // 5.5.
            pointSize = ((AbstractGameActivity.getScreenH() + AbstractGameActivity.getScreenW()) / 60f) * size;
            ShaderUtils.setIdentity(modelMatrix);
            ShaderUtils.translate(x, y, z, modelMatrix);
            ShaderUtils.scale(size, size, size, modelMatrix);
            drawInScreenPosition();
            // The check uses the value before the decrement, so a lifeTime of L gives L + 1 draws
            // before removal.
            if (lifeTime-- <= 0) this.remove();
        }

        @Override
        void remove() {
            synchronized (allIskri) {
                allIskri.remove(this);
            }
        }

        /**
         * Resets growth and re-adds this set to allIskri, unless it is still there, so the same
         * text can be shown again.
         */
        public void show() {
            this.size = 0.1f;
            synchronized (allIskri) {
                if (!allIskri.contains(this)) allIskri.add(this);
            }
            // Integer division: a timeToShow of 3000 gives lifeTime 100, so the text is drawn 101
            // times.
            lifeTime = timeToShow / 30;

        }

    }
    /**
     * Text placed in world space at a fixed x and z. It is drawn only through draw(float y); the
     * inherited no-argument draw does nothing.
     */
    private class TextInWorldPositionIskri extends Iskri {
        float size = 0.5f;
        float x,y,z;

        TextInWorldPositionIskri(String text, float[] color, float x, float y, float z) {
            super();
            this.x=x;
            this.y=y;
            this.z=z;
            loadPixels(generateBitmap(text, 100, 100));
            this.modelMatrix = new float[16];
            this.color = color;
            pointSize = (AbstractGameActivity.getScreenH() + AbstractGameActivity.getScreenW()) / 50;
        }

        @Override
        void draw() {

        }

        /**
         * The parameter y shadows the field, so the y passed in places the text and the stored y
         * is ignored. At size 0.5 on a 3000-pixel sum, the point size is 3000 / 20 * 0.5 = 75.
         */
        void draw(float y) {
            pointSize = ((AbstractGameActivity.getScreenH() + AbstractGameActivity.getScreenW()) / 20f) * size;
            ShaderUtils.setIdentity(modelMatrix);
            ShaderUtils.translate(x, y, z, modelMatrix);
            ShaderUtils.scale(size, size, size, modelMatrix);
            ShaderUtils.rotate(90,0,0,modelMatrix);
            drawInWorldPosition();
        }

        @Override
        void remove() {
            synchronized (allIskri) {
                allIskri.remove(this);
            }
        }

    }

}
