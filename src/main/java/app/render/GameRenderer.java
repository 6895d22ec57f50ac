/*
 * Drives an OpenGL ES 2.0 game scene. Each frame does one step of mesh loading, updates a
 * frame-rate-driven quality level, sets the camera and calls the drawAllGame hook. Camera state
 * lives in the static eyePosition, front and upVector. onSurfaceChanged stores the frustum in
 * ShaderUtils.Program.scratchMatrix2, and setEye and correctEye multiply it by a look-at matrix
 * into defaultProjection, or into scratchMatrix3 for the right eye. Screen taps become view rays
 * that are hit-tested against the Button3D objects, which register themselves in all3dButtons.
 * Inner classes handle tiled water, frame-rate measurement and 3D buttons.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.game.AbstractGameActivity;
import app.math.Vector3;
import app.menu.MainMenu;
import app.render.TextureCache.TextureRef;
import app.res.DrawableIds;
import app.util.Prefs;

public class GameRenderer implements GLSurfaceView.Renderer {

    /**
     * Incremented once per onDrawFrame; FPS is logged every 100 frames and sent to analytics every
     * 21000.
     */
    public static int frame;
    /**
     * Read in onSurfaceChanged: fitW is tested first, so it wins when both are set.
     */
    public boolean fitW, fitH;
    public final MeshLoader meshLoader = new MeshLoader();
    public FpsCounter renderSpeedControl = new FpsCounter();
    /**
     * Static but reassigned by every GameRenderer constructor, so they point at the buttons of the
     * newest renderer.
     */
    public static Button3D START_BUTTON;
    public static Button3D CALIBRATION_BUTTON;
    public static CenterPoint CENTER_POINT;
    /**
     * Set in onSurfaceChanged and used by getScreenVector to map screen fractions onto the near
     * plane.
     */
    public static float heightRatio, widthRatio;
    /**
     * Camera position shared by setEye, correctEye, vectorCrossGroundZ and Button3D.draw, which
     * places buttons relative to it.
     */
    public static float[] eyePosition = new float[]{0f, -1f, 3f};
    public static Vector3 upVector = new Vector3(0f, 0f, 1f);
    public static Vector3 front = new Vector3(0f, 1f, 0f);
    public boolean calibrationMode = false;
    public float calibrationProgress = 0;
    /**
     * In VR mode each eye is moved this far to its own side, so the two eyes end up twice this
     * value apart.
     */
    float eyeSdvigValue = 0.002f;
    float eyeCorrectionMin = 0.2f;
    float eyeCorrectionMax = 0.4f;
    /**
     * Blends between eyeCorrectionMin and eyeCorrectionMax: the default 0.6 gives 0.2 + 0.6 × 0.2
     * = 0.32 as the sideways offset of the look target.
     */
    float eyeCorrection = 0.6f;//0..1
    public TextureCache textureCache = new TextureCache();
    /**
     * Filled by the Button3D constructor in creation order; clickOnScreen and drawAllButtons walk
     * it.
     */
    ArrayList<Button3D> all3dButtons = new ArrayList<>();
    /**
     * CalibrationButton.onClick assigns osZ and osY to upVector and front by reference, so those
     * objects become the live camera axes.
     */
    public Vector3 osX = new Vector3(1, 0, 0);
    public Vector3 osY = new Vector3(0, 1, 0);
    public Vector3 osZ = new Vector3(0, 0, 1);
    /**
     * Half-extent of the near plane per unit of widthRatio or heightRatio.
     */
    public float frustumScale = 0.05f;
    public float near = 0.1f;
    public float far = 2000;
    /**
     * Created in onSurfaceCreated, so both are null until the GL surface exists.
     */
    public ShaderUtils.WaterProgram programWaterTextured3Drop;
    public ShaderUtils.SpotLightProgram programTextured_ambiLight_2SpotLight;

    /**
     * Field initializers run before this body, so all3dButtons already exists when each Button3D
     * adds itself to it.
     */
    public GameRenderer() {
        START_BUTTON = new PlayButton();
        CALIBRATION_BUTTON = new CalibrationButton();
        CENTER_POINT = new CenterPoint();

        // перезаписываем значения целевой позиции для VR камеры
        float tmp = Prefs.getFloat("eyeCalibration", AbstractGameActivity.getActivity());
        // A stored 0 is treated as no value, and the default of 0.6 stays.
        if (tmp != 0)
            eyeCorrection = tmp;
    }

    /**
     * The scalar overloads expand the scale into a uniform {s, s, s} array.
     */
    public static void createBuffers(MeshData mesh, float scale, Integer program) {
        createBuffers(mesh, new float[]{scale, scale, scale}, program);
    }

    public static void createBuffers(MeshData mesh, float scale, Integer program, boolean inverseNormals) {
        createBuffers(mesh, new float[]{scale, scale, scale}, program, inverseNormals);
    }

    public static void createBuffers(MeshData mesh, float scale, Integer program, boolean inverseNormals, float scaleUV) {
        createBuffers(mesh, new float[]{scale, scale, scale}, program, inverseNormals, scaleUV);
    }

    public static void createBuffers(MeshData mesh, float[] scale, Integer program) {
        createBuffers(mesh, scale, program, false);
    }

    public static void createBuffers(MeshData mesh, float[] scale, Integer program, boolean inverseNormals) {
        createBuffers(mesh, scale, program, inverseNormals, 1.0f);
    }

    /**
     * Returns early once mVertexCoords is set, so a mesh is prepared only once and later calls
     * with other scales do nothing. The program argument is not read. The float buffers are built
     * last, so they contain the scaled positions, flipped normals and scaled UVs.
     */
    public static void createBuffers(MeshData mesh, float[] scale, Integer program, boolean inverseNormals, float scaleUV) {
        if (mesh.mVertexCoords != null) return;
        mesh.createArrays();
        if (scale != null)
            MeshData.preScale(mesh, scale);
        // Negates every normal component, turning the lighting to the other side of each face.
        if (inverseNormals)
            for (int q = 0; q < mesh.normalVertices.length; q++)
                mesh.normalVertices[q] *= -1;
        // Multiplies every texture coordinate: with scaleUV 2 a coordinate of 0.5 becomes 1.0.
        if (scaleUV != 1)
            for (int q = 0; q < mesh.textureVertices.length; q++)
                mesh.textureVertices[q] *= scaleUV;
        mesh.createFloatBuffers();
    }

    public static void createBuffers(List<MeshData> meshes, float scale, Integer program) {
        createBuffers(meshes, scale, program, false);
    }

    public static void createBuffers(List<MeshData> meshes, float scale, Integer program, boolean inverseNormals) {
        createBuffers(meshes, scale, program, inverseNormals, 1f);
    }

    /**
     * Applies the same parameters to every mesh in the list.
     */
    public static void createBuffers(List<MeshData> meshes, float scale, Integer program, boolean inverseNormals, float scaleUV) {
        for (MeshData mesh : meshes)
            createBuffers(mesh, scale, program, inverseNormals, scaleUV);
    }


    /**
     * Вычисляет длину вектора
     */
    public static double dlinaVectora(double[] a0) {
        return Math.sqrt(a0[0] * a0[0] + a0[1] * a0[1] + a0[2] * a0[2]);
    }

    /**
     * Uses only the first three elements and computes in double.
     */
    public static double dlinaVectora(float[] a0) {
        return Math.sqrt(a0[0] * a0[0] + a0[1] * a0[1] + a0[2] * a0[2]);
    }

    /**
     * Divides in place; a zero-length vector yields NaN components.
     */
    public static void normalize(double[] a) {

        double dlina = dlinaVectora(a);

        a[0] /= dlina;
        a[1] /= dlina;
        a[2] /= dlina;
    }

    public static void normalize(float[] a) {

        double dlina = dlinaVectora(a);

        a[0] = (float) (a[0] / dlina);
        a[1] = (float) (a[1] / dlina);
        a[2] = (float) (a[2] / dlina);
    }

    /**
     * Произведение векторов
     */
    public static double[] vectornoeUmnozenie(double[] a0, double[] a1) {
        // Right-handed cross product: (1,0,0) × (0,1,0) gives ua0 = 0, ub0 = 0, uc0 = 1.
        double ua0 = a0[1] * a1[2] - a0[2] * a1[1];
        double ub0 = a0[2] * a1[0] - a0[0] * a1[2];
        double uc0 = a0[0] * a1[1] - a0[1] * a1[0];
        return new double[]{ua0, ub0, uc0};
    }

    public static float[] vectornoeUmnozenie(float[] a0, float[] a1) {
        float ua0 = a0[1] * a1[2] - a0[2] * a1[1];
        float ub0 = a0[2] * a1[0] - a0[0] * a1[2];
        float uc0 = a0[0] * a1[1] - a0[1] * a1[0];
        return new float[]{ua0, ub0, uc0};
    }

    public void allModelsLoaded() {
        if (AbstractGameActivity.menuAbstract != null)
            AbstractGameActivity.menuAbstract.removeWait();
    }

    /**
     * The ray is normalized so that isHit can compare it with unit directions. Every enabled
     * button it hits fires, so overlapping buttons all receive onClick.
     */
    public void clickOnScreen(float x, float y) {
        Vector3 vector = getScreenVector(x, y);
        vector.normalize();
        for (Button3D item : all3dButtons) {
            if (item.enabled)
                if (item.isHit(vector))
                    item.onClick();
        }
    }

    /**
     * In VR mode the side axis is the cross of upVector and front, negated for the left eye. The
     * eye is moved by eyeSdvigValue along the negated side axis, and the look target is front
     * minus the side axis times the blended correction (0.32 by default). The left eye writes
     * defaultProjection and the right eye writes scratchMatrix3. onDrawFrame calls this only with
     * true.
     */
    void correctEye(boolean leftEye) {
        if (AbstractGameActivity.VR_MODE) {
            Vector3 sdvig = upVector.cross(front);
            sdvig.normalize();
            if (leftEye)
                sdvig.multiply(-1);
            float[] mEye = new float[3];
            mEye[0] = eyePosition[0] - sdvig.x() * eyeSdvigValue;
            mEye[1] = eyePosition[1] - sdvig.y() * eyeSdvigValue;
            mEye[2] = eyePosition[2] - sdvig.z() * eyeSdvigValue;

            Vector3 targetPoint = new Vector3(front);
            sdvig.multiply(-(eyeCorrectionMin + eyeCorrection * (eyeCorrectionMax - eyeCorrectionMin)));
            targetPoint.add(sdvig);
            float[] lookAt = new float[]{mEye[0] + targetPoint.x(), mEye[1] + targetPoint.y(), mEye[2] + targetPoint.z()};
            if (leftEye)
                setEye(mEye, lookAt, upVector);
            else
                setRightEye(mEye, lookAt, upVector);
        } else {
            // Outside VR mode the camera looks straight along front from eyePosition.
            float[] lookAt = new float[]{eyePosition[0] + front.x(), eyePosition[1] + front.y(), eyePosition[2] + front.z()};
            setEye(eyePosition, lookAt, upVector);
        }
    }

    public void drawAllButtons() {
        for (Button3D item : all3dButtons)
            if (item.enabled)
                item.draw();
    }

    /**
     * Called each frame after correctEye. The body here is empty, so the scene drawing comes from
     * an override; its time is accumulated into tmpTime.
     */
    public void drawAllGame() {

    }

    /**
     * Casts the ray for the screen point and returns where it meets the horizontal plane z =
     * zPlane.
     */
    public Vector3 getPositionOnScreen(float x, float y, float zPlane) {
        Vector3 vector = getScreenVector(x, y);

        return vectorCrossGroundZ(vector, zPlane);
    }

    /**
     * Builds the ray through a screen point by offsetting the near-plane point front * near along
     * upVector and its side axis. x and y run from -0.5 to 0.5 across the view: at x = 0.5 the
     * side offset is frustumScale * widthRatio, which is the right edge set by frustumM. The
     * local osX and osY hide the fields of the same names. The edge mapping holds when front has
     * unit length and is perpendicular to upVector.
     */
    public Vector3 getScreenVector(float x, float y) {
        Vector3 vector = new Vector3(front);
        vector.multiply(near);
        Vector3 osX = new Vector3(upVector);
        osX.multiply(y * 2 * frustumScale * heightRatio);
        // The cross product of the forward and up vectors gives the side axis. It is normalized
        // because vector has length near and not 1.
        Vector3 osY = vector.cross(upVector);
        osY.normalize();
        osY.multiply(x * 2 * frustumScale * widthRatio);

        vector.add(osY);
        vector.add(osX);
        vector.normalize();
        return vector;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Until meshLoader reports loaded, each frame runs one loadStep, so loading is spread over
        // frames. After that, each frame asks for the wait overlay to be removed, once through
        // allModelsLoaded and once directly.
        if (meshLoader.isLoaded()) {
            try {
                AbstractGameActivity.getGameView().gameRenderer.allModelsLoaded();
                if (AbstractGameActivity.menuAbstract != null)
                    AbstractGameActivity.menuAbstract.removeWait();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else
            meshLoader.loadStep();

        frame++;
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                | GLES20.GL_DEPTH_BUFFER_BIT);
        long start = 0;
        long stop = 0;
        // Frame-rate tracking has its own try block, so a failure there does not skip drawing.
        try {
            renderSpeedControl.updateQuality();
            if (frame % 100 == 0) {
                // tmpTime / 100 is the average drawAllGame time in milliseconds over the last 100
                // frames; both totals are reset after logging.
                Log.i("FPS", renderSpeedControl.getFps() + "  fps. avg.   quality=" + renderSpeedControl.quality + "     tmpTime=" + (tmpTime / 100) + "     tmpTime2=" + (tmpTime2 / 100));
                tmpTime = tmpTime2 = 0;
            }
        } catch (Throwable t) {
            AbstractGameActivity.getMyAnalitics().logException(t, "GLThread_renderSpeedControl");
        }
        // Catches both Exception and Error and logs them to analytics, so the GL thread keeps
        // rendering on later frames.
        try {
            updateLightAndAnother();
            correctEye(true);
            start = System.currentTimeMillis();
            drawAllGame();
            stop = System.currentTimeMillis();
        } catch (Exception e) {
            AbstractGameActivity.getMyAnalitics().logException(e, "Renderer|drawGame()");
        } catch (Error err) {
            AbstractGameActivity.getMyAnalitics().logException(err, "Renderer|drawGame()");
        }
        // start and stop stay 0 when updateLightAndAnother or correctEye throw, which adds nothing
        // here.
        tmpTime += stop - start;
    }

    long tmpTime, tmpTime2;

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("GLES", "onSurfaceChanged width" + width + "   height" + height);
        GLES20.glViewport(0, 0, width, height);

        {
            // fitW keeps the width at 1 unit and fitH keeps the height at 1. Otherwise both sides
            // are measured against their mean: 1920 × 1080 gives a mean of 1500, widthRatio 1.28
            // and heightRatio 0.72.
            if (fitW) {
                widthRatio = 1f;
                heightRatio = 1f * height / width;
            } else if (fitH) {
                widthRatio = 1f * width / height;
                heightRatio = 1f;
            } else {
                // Integer mean of the two sides; widthRatio and heightRatio are measured against
                // it.
                int mediumCoord = (width + height) / 2;
                widthRatio = 1f * width / mediumCoord;
                heightRatio = 1f * height / mediumCoord;
            }
            // Half-extents of the near plane: with the 1920 × 1080 example, right is 0.064 and top
            // is 0.036.
            float left = -frustumScale * widthRatio, right = +frustumScale * widthRatio, top = frustumScale * heightRatio, bottom = -frustumScale * heightRatio;
            // The projection is kept in scratchMatrix2, which every setEye variant reuses, so it
            // must exist before the camera is set.
            Matrix.frustumM(ShaderUtils.Program.scratchMatrix2, 0, left, right, bottom, top, near, far);
        }
        // Rebuilds defaultProjection right away so the new aspect takes effect.
        setEye();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.d("GLES", "onSurfaceCreated.");

        GLES20.glClearColor(0.0f, 0.37890625f, 0.5859375f, 0.0f);

        // Depth testing plus source-alpha blending lets translucent meshes be drawn over opaque
        // ones.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Shader programs are built here on the GL thread once the context exists; the spot-light
        // program is left current.
        programWaterTextured3Drop = new ShaderUtils.WaterProgram();
        programTextured_ambiLight_2SpotLight = new ShaderUtils.SpotLightProgram();
        programTextured_ambiLight_2SpotLight.use();
    }

    /**
     * View = lookAt(eye, eye + front, up) in scratchMatrix1, then defaultProjection =
     * scratchMatrix2 × scratchMatrix1. scratchMatrix1 is overwritten by each setEye variant.
     */
    public void setEye() {
        float[] lookAt = new float[]{eyePosition[0] + front.x(), eyePosition[1] + front.y(), eyePosition[2] + front.z()};
        Matrix.setLookAtM(ShaderUtils.Program.scratchMatrix1, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAt[0], lookAt[1], lookAt[2], upVector.x(), upVector.y(), upVector.z());
        Matrix.multiplyMM(ShaderUtils.Program.defaultProjection, 0, ShaderUtils.Program.scratchMatrix2, 0, ShaderUtils.Program.scratchMatrix1, 0);
    }

    public void setEye(float[] eyePosition, float[] lookAt, Vector3 upVector) {
        Matrix.setLookAtM(ShaderUtils.Program.scratchMatrix1, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAt[0], lookAt[1], lookAt[2], upVector.x(), upVector.y(), upVector.z());
        Matrix.multiplyMM(ShaderUtils.Program.defaultProjection, 0, ShaderUtils.Program.scratchMatrix2, 0, ShaderUtils.Program.scratchMatrix1, 0);
    }

    /**
     * Same as setEye but writes the result into scratchMatrix3 for the right eye.
     */
    public void setRightEye() {
        float[] lookAt = new float[]{eyePosition[0] + front.x(), eyePosition[1] + front.y(), eyePosition[2] + front.z()};
        Matrix.setLookAtM(ShaderUtils.Program.scratchMatrix1, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAt[0], lookAt[1], lookAt[2], upVector.x(), upVector.y(), upVector.z());
        Matrix.multiplyMM(ShaderUtils.Program.scratchMatrix3, 0, ShaderUtils.Program.scratchMatrix2, 0, ShaderUtils.Program.scratchMatrix1, 0);
    }

    public void setRightEye(float[] eyePosition, float[] lookAt, Vector3 upVector) {
        Matrix.setLookAtM(ShaderUtils.Program.scratchMatrix1, 0, eyePosition[0], eyePosition[1], eyePosition[2], lookAt[0], lookAt[1], lookAt[2], upVector.x(), upVector.y(), upVector.z());
        Matrix.multiplyMM(ShaderUtils.Program.scratchMatrix3, 0, ShaderUtils.Program.scratchMatrix2, 0, ShaderUtils.Program.scratchMatrix1, 0);
    }

    public void updateLightAndAnother() {
    }

    /**
     * Scales the ray so that its z spans from the eye to the plane. For example, with the eye at
     * (0, -1, 3), the ray (0, 0.6, -0.8) and zPlane 0: scale = -3 / -0.8 = 3.75, so y = -1 + 2.25
     * = 1.25. A ray with z of 0 gives infinite or NaN coordinates.
     */
    public Vector3 vectorCrossGroundZ(Vector3 vector, float zPlane) {
        vector = new Vector3(vector);

        float z = zPlane - eyePosition[2];
        float scale = z / vector.z();
        vector.multiply(scale);
        float x = eyePosition[0] + vector.x();
        float y = eyePosition[1] + vector.y();

        vector = new Vector3(x, y, zPlane);
        return vector;
    }

    /**
     * A drawable item: mesh, render layer, texture and a 4×4 model matrix. meshColor is a cloned
     * array, so changing it leaves the mesh colour untouched.
     */
    public abstract class Element {
        public Mesh mesh;
        public int layer;
        public TextureRef texture;
        float[] modelMatrix = new float[16];
        public float[] meshColor;

        public Element(Mesh mesh, int layer, TextureRef texture, float x, float y, float z, float scaleX, float scaleY, float scaleZ, float angleX, float angleY, float angleZ) {
            this.mesh = mesh;
            this.layer = layer;
            this.texture = texture;
            setTransform(x, y, z, scaleX, scaleY, scaleZ, angleX, angleY, angleZ);
            if (mesh.color != null)
                meshColor = mesh.color.clone();
        }

        /**
         * Stores the given array itself, so later setTransform calls write into the caller's
         * matrix.
         */
        public Element(Mesh mesh, int layer, TextureRef texture, float[] model) {
            this.mesh = mesh;
            this.layer = layer;
            this.texture = texture;
            this.modelMatrix = model;
            if (mesh.color != null)
                meshColor = mesh.color.clone();
        }

        /**
         * The arguments come as position, scale, angles, while composeTransform takes position,
         * angles, scale.
         */
        public void setTransform(float x, float y, float z, float scaleX, float scaleY, float scaleZ, float angleX, float angleY, float angleZ) {
            ShaderUtils.composeTransform(modelMatrix, x, y, z, angleX, angleY, angleZ, scaleX, scaleY, scaleZ);
        }
    }

    public class Sprite extends Element {
        /**
         * Light data for the sprite; water tiles pass null.
         */
        public float[][] spotLights;

        public Sprite(Mesh mesh, int layer, TextureRef texture, float x, float y, float z, float scaleX, float scaleY, float scaleZ, float angleX, float angleY, float angleZ, float[][] spotLights) {
            super(mesh, layer, texture, x, y, z, scaleX, scaleY, scaleZ, angleX, angleY, angleZ);
            this.spotLights = spotLights;
        }

        public Sprite(Mesh mesh, int layer, TextureRef texture, float[] model, float[][] spotLights) {
            super(mesh, layer, texture, model);
            this.spotLights = spotLights;
        }
    }

    /**
     * Water plane built from tiles around the point the camera looks at, with two waves and three fading drops.
     */
    public class WaterSurface {
        public float waterLevel;
        /**
         * Ring index of the next drop slot, always 0 to 2.
         */
        int dropIndex;
        public float[] color = {1f, 1f, 1f, 1f};
        public int columns = 1;
        public int rows = 1;
        public float tileSize = 8f;
        public float waveAmplitude = 0.003f;
        /**
         * Derived once at construction: tileSize 8 gives waveScale 0.8 and secondWaveAmplitude
         * 0.4. Changing tileSize later does not update them.
         */
        public float waveScale = tileSize / 10f;
        public float wavePeriod = 300f;
        public float secondWaveScale = tileSize / 2f;
        public float secondWaveAmplitude = waveScale / 2f;
        public float secondWavePeriod = 100f;
        public float dropStrength = 0.2f;
        public float dropDamping = 0.98f;
        /**
         * Each row holds x, y and the current strength of one drop.
         */
        public float[][] drops = {{0f, 0f, 0f}, {0f, 0f, 0f}, {0f, 0f, 0f}};
        ArrayList<Element> tiles = new ArrayList<>();
        public Mesh mesh;

        public WaterSurface(int renderLayer) {
            mesh = new Mesh(meshLoader, "standart_figures", "plane_1x1", 1f, color, -1, renderLayer);
        }

        /**
         * Overwrites the oldest of three slots: a fourth drop replaces slot 0.
         */
        public void addDrop(float x, float y) {
            drops[dropIndex][0] = x;
            drops[dropIndex][1] = y;
            drops[dropIndex][2] = dropStrength;
            dropIndex = (dropIndex + 1) % 3;
        }

        public void draw(TextureRef texture) {
            float[] lookAt = new float[]{eyePosition[0] + front.x(), eyePosition[1] + front.y(), eyePosition[2] + front.z()};
            // snap the centre to the tile grid
            draw(texture, new float[]{(int) lookAt[0] / (int) tileSize * (int) tileSize, (int) lookAt[1] / (int) tileSize * (int) tileSize});
        }

        public void draw(TextureRef texture, float[] center) {
            // Java % keeps the sign of a negative time term, so adding 60π keeps the wave phase
            // within (0, 60π]; the second wave uses 2π the same way.
            ShaderUtils.WaterProgram.setFonParams((float) (-System.currentTimeMillis() % 1000000000L / wavePeriod % (Math.PI * 60)
                    + Math.PI * 60), waveAmplitude, waveScale);
            ShaderUtils.WaterProgram.setDropParams(secondWaveScale, secondWaveAmplitude,
                    (float) (-System.currentTimeMillis() % 1000000000L / secondWavePeriod % (Math.PI * 2) + Math.PI * 2));
            // Strength fades per draw call, not per second: after 35 frames a 0.2 drop is about
            // 0.099.
            drops[0][2] *= dropDamping;
            drops[1][2] *= dropDamping;
            drops[2][2] *= dropDamping;
            ShaderUtils.WaterProgram.setDrop0Params(drops[0][0], drops[0][1], drops[0][2]);
            ShaderUtils.WaterProgram.setDrop1Params(drops[1][0], drops[1][1], drops[1][2]);
            ShaderUtils.WaterProgram.setDrop2Params(drops[2][0], drops[2][1], drops[2][2]);
            // The tile list is rebuilt whenever rows × columns changes; the loop below then
            // refills it with new sprites.
            if (tiles.size() != rows * columns)
                tiles.clear();
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    // columns / 2 is integer division: 3 columns give offsets of -1, 0 and 1 tile,
                    // while 4 give -2 to 1, so even grids sit one tile off centre.
                    float x = center[0] + (column - columns / 2) * tileSize;
                    float y = center[1] + (row - rows / 2) * tileSize;
                    if (tiles.size() < rows * columns) {
                        Sprite tile = new Sprite(mesh, 0, texture, x, y, waterLevel, tileSize, tileSize, tileSize, 0f, 0f, 0f, null);
                        tiles.add(tile);
                    } else {
                        // Index columns × row + column matches the order in which the tiles were
                        // created above.
                        tiles.get(columns * row + column).setTransform(x, y, waterLevel, tileSize, tileSize, tileSize, 0f, 0f, 0f);
                        tiles.get(columns * row + column).texture = texture;
                    }
                }
            }
            // Draws with whatever program is current in ShaderUtils, not necessarily the water
            // program.
            ShaderUtils.currentProgram.drawList(tiles);
        }
    }

    public class FpsCounter {
        private final int maxSamples = 20;
        /**
         * Timestamps of recent frames in milliseconds, capped at maxSamples.
         */
        final LinkedList<Long> frameTimes = new LinkedList<>();
        private final float qualityStep = 0.01f;
        private float targetQuality = 0.5f;
        public float quality = 0.5f;
        private final int minFps = 24;
        private final int maxFps = 29;
        private int fps = 1;

        /**
         * Moves the quality level towards keeping the frame rate between minFps and maxFps.
         */
        void updateQuality() {
            fps = measureFps();
            if (GameRenderer.frame % 21000 == 0)
                AbstractGameActivity.getMyAnalitics().logEvent("FPS", fps + "fps");
            // Each call nudges the target by 0.01, clamped to the range 0 to 1.
            if (fps < minFps)
                targetQuality = Math.max(0f, targetQuality - qualityStep);
            else if (fps > maxFps)
                targetQuality = Math.min(1f, targetQuality + qualityStep);
            // A gap of over 50 ms between the last two frames drops the target by 0.1. A gap of
            // over a second clears the samples so that the pause does not distort the average.
            if (frameTimes.size() > 2 && frameTimes.get(frameTimes.size() - 1) - frameTimes.get(frameTimes.size() - 2) > 50L) {
                targetQuality = Math.max(0f, targetQuality - 0.1f);
                if (frameTimes.get(frameTimes.size() - 1) - frameTimes.get(frameTimes.size() - 2) > 1000L)
                    frameTimes.clear();
            }
            // Quality moves 1% of the way toward the target per frame: from 0.5 toward 1 the first
            // step gives 0.505.
            quality += (targetQuality - quality) * 0.01f;
        }

        int measureFps() {
            synchronized (this) {
                frameTimes.add(System.currentTimeMillis());
                if (frameTimes.size() > maxSamples)
                    frameTimes.removeFirst();
                // Span divided by the sample count: 20 samples over 700 ms give 35 ms, which
                // returns 28 fps. A single sample gives 0, which is clamped to 1, so the result is
                // 1000.
                int frameTime = (int) Math.abs((frameTimes.getFirst() - frameTimes.getLast()) / frameTimes.size());
                return 1000 / (frameTime <= 0 ? 1 : frameTime);
            }
        }

        public int getFps() {
            return fps;
        }
    }

    public abstract class Button3D {
        /**
         * Position is an offset from eyePosition; radius is the hit tolerance used by isHit.
         */
        float x, y, z, scaleX, scaleY, scaleZ;
        float angle = 0;
        float radius = 0.1f;
        Mesh mesh;
        TextureRef texture;
        float[] color = {1f, 1f, 1f, 1f};
        float[] matrix = new float[16];
        public boolean enabled = false;

        public Button3D(Mesh mesh, TextureRef texture, float x, float y, float z, float scaleX, float scaleY, float scaleZ) {
            this.mesh = mesh;
            this.x = x;
            this.y = y;
            this.z = z;

            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.scaleZ = scaleZ;
            this.texture = texture;
            // The mesh gets this button's colour array by reference, so later changes to color
            // show on the mesh.
            this.mesh.color = this.color;
            all3dButtons.add(this);
        }

        /**
         * Builds the model matrix: translate to eye plus offset, rotate about Y by angle × 360
         * degrees, then scale.
         */
        void draw() {
            Matrix.setIdentityM(matrix, 0);
            ShaderUtils.translate(eyePosition[0] + x, eyePosition[1] + y, eyePosition[2] + z, matrix);
            ShaderUtils.rotate(0f, angle * 360f, 0f, matrix);
            ShaderUtils.scale(scaleX, scaleY, scaleZ, matrix);
        }

        public abstract void onClick();

        /**
         * Compares the unit direction to the button with the ray. A distance under 0.1 between the
         * two unit vectors is about 5.7 degrees.
         */
        boolean isHit(Vector3 vector) {
            Vector3 zeroPoint = new Vector3(x, y, z);
            zeroPoint.normalize();
            zeroPoint.subtract(vector);

            return zeroPoint.length() < radius;
        }
    }

    public class CenterPoint extends Button3D {
        public CenterPoint() {
            super(new Mesh(meshLoader, "standart_figures", "plane_1x1", 0.009f, null, -1), textureCache.new TextureRef(DrawableIds.bonus), 0, 0, 0, 1, 1, 1);
            mesh.alwaysVisible = true;

            // Replaces the unit scale passed to super.
            scaleX = 0.05f;
            scaleY = 0.05f;
            scaleZ = 0.05f;
        }

        @Override
        void draw() {
            super.draw();
        }

        @Override
        public void onClick() {
        }
    }

    public class CalibrationButton extends Button3D {
        public CalibrationButton() {
            super(new Mesh(meshLoader, "standart_figures", "plane_1x1", 0.005f, null, -1), textureCache.new TextureRef(DrawableIds.eye_calibration),
                    0f, 1.6f * near, 0.3f, 2f, 1f, 1);
        }

        @Override
        void draw() {
            // Replaces the constructor's y of 1.6 × near (0.16) with near + 0.2 (0.3) on every
            // draw.
            y = GameRenderer.this.near + 0.2f;
            super.draw();
        }

        @Override
        public void onClick() {
            // Enters calibration mode and resets the camera to the fixed axes osZ (up) and osY
            // (front).
            angle = 0;
            calibrationMode = true;
            upVector = osZ;
            front = osY;
        }

        public MainMenu listener;

    }

    public class PlayButton extends Button3D {
        public PlayButton() {
            super(new Mesh(meshLoader, "standart_figures", "plane_1x1", 0.005f, null, -1), textureCache.new TextureRef(DrawableIds.play),
                    0f, 1.6f * near, -0.05f, 2f, 1f, 1);
        }

        @Override
        void draw() {
            y = GameRenderer.this.near + 0.2f;
            super.draw();
        }

        @Override
        public void onClick() {
            // Hands listener.startClick to the UI thread. A null listener throws inside run, and
            // Throwable is caught there and logged.
            angle = 0;

            AbstractGameActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.startClick();
                    } catch (Throwable t) {
                        AbstractGameActivity.getMyAnalitics().logException(t);
                    }
                }
            });
        }

        public MainMenu listener;

    }
}
