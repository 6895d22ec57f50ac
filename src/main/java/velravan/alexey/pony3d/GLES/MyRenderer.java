/*
 * Draws each frame of a level: water, a window of road-step and bonus rows around the player, the
 * finish castle, the pony, on-screen turn buttons and sparks. updateLightAndAnother reads the
 * current level and player position, resets every row layer when the level object changes, picks
 * the draw distance and places light and camera; drawAllGame relies on the level it stored. Each
 * frame only rows that entered or left the window [girlY - 5, girlY + drawDist] are created or
 * removed, by comparing with the previous window in startDraw and endDraw. Bonuses register one
 * colored spot light per row in spotLights, and the two nearest lights per row are cached in
 * spotLightsForY for road and bonus sprites to read.
 */
package velravan.alexey.pony3d.GLES;

import app.game.AbstractGameActivity;
import app.render.GameRenderer;
import app.render.Mesh;
import app.render.ShaderUtils;
import app.render.TextureCache;

import android.util.Log;
import android.util.SparseArray;

import velravan.alexey.pony3d.Level;
import velravan.alexey.pony3d.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer extends GameRenderer {

    /**
     * Bounds of drawDist, in rows ahead of the player; updateLightAndAnother scales between them
     * by renderSpeedControl.quality.
     */
    private static final int maxSeeDist = 30;
    private static final int minSeeDist = 20;

    /**
     * Player position copied from the level in every updateLightAndAnother call and read by all
     * the drawing helpers below.
     */
    private static float girlX, girlY, girlZ;
    private ShaderUtils.TexturedProgram programTextured;
    public PointIskri pointIskri;
    public GameRenderer.WaterSurface waterSurface = new GameRenderer.WaterSurface(3);
    /**
     * Keyed by row y; each array holds position x, y, z at 0 to 2, a value at 3 that is set to 1
     * on creation and 0 once the bonus is gone, then RGB and 1.
     */
    private SparseArray<float[]> spotLights = new SparseArray<>();
    /**
     * Keyed by row y; each value is a two-slot array of the nearest spot lights from
     * setLightsForY, with null in slots that have no light.
     */
    private SparseArray<float[][]> spotLightsForY = new SparseArray<>();

    /**
     * Fraction of drawDist over which far rows fade in: with drawDist 20 the band is 4 rows, so a
     * row at girlY + 20 has alpha 0 and one at girlY + 16 or nearer has alpha 1.
     */
    private float transparensyDist = 0.2f, drawDist;
    Level levelToDraw;

    public float[] skirtColor = {1, 1, 1, 1},
            topColor = {1, 1, 1, 1},
            hairColor = {1, 1, 1, 1},
            castleColor = {1, 1, 1, 1};

    /**
     * Must be declared before roadSteps and bonuses, because their LineLayer constructors add
     * themselves to this list during field initialization.
     */
    private ArrayList<LineLayer> allLineLayers = new ArrayList<>();

    /**
     * Row window drawn last frame; 0 and -1 form an empty range, so the first frame after a reset
     * creates every row of the new window.
     */
    private int startDraw = 0, endDraw = -1;

    /**
     * Chosen by levelId modulo the array length, so levels cycle through these backgrounds.
     */
    private TextureCache.TextureRef waterTextures[] = {
            textureCache.new TextureRef(R.drawable.bg0),
            textureCache.new TextureRef(R.drawable.bg1),
            textureCache.new TextureRef(R.drawable.bg4),
            textureCache.new TextureRef(R.drawable.water0),
            textureCache.new TextureRef(R.drawable.water2),
            textureCache.new TextureRef(R.drawable.bg2),
            textureCache.new TextureRef(R.drawable.bg5),
            textureCache.new TextureRef(R.drawable.water5)
    };

    private RoadSteps roadSteps = new RoadSteps();
    private Bonuses bonuses = new Bonuses();
    private Pony pony = new Pony();
    private Finish finish = new Finish();
    private Buttons buttons = new Buttons();
    private NearFirstComparator nearFirstComparator = new NearFirstComparator();

    /**
     * Orders spot-light arrays by the distance of their y (index 1) from point, nearest first;
     * equal distances compare as 0.
     */
    private class NearFirstComparator implements Comparator<float[]> {
        int point = 0;

        @Override
        public int compare(float[] float1, float[] float2) {
            float d1 = Math.abs(point - float1[1]);
            float d2 = Math.abs(point - float2[1]);
            if (d1 == d2)
                return 0;
            if (d1 > d2)
                return 1;

            return -1;
        }
    }

    /**
     * The constructor registers every instance, so drawing, row removal and cleaning in the
     * renderer reach all layers through allLineLayers in creation order.
     */
    private abstract class LineLayer {
        LineLayer() {
            allLineLayers.add(this);
        }

        abstract void draw();

        abstract void createLine(int y);

        abstract void removeLine(int y);

        abstract void clean();
    }

    MyRenderer() {
        System.out.println("MyRenderer.MyRenderer");
        this.frustumScale = 0.25f;
        this.near = 0.5f;
        this.far = 300f;

    }

    /**
     * In calibration mode the camera is left untouched; otherwise it sits 9 rows behind the player
     * and 32 units up, looking along (0, 9, -22).
     */
    private void setEye(float walkY) {
        if (calibrationMode) {
            return;
        }
        eyePosition[0] = 0;
        eyePosition[1] = walkY - 9;
        eyePosition[2] = 32;

        front.setX(0);
        front.setY(9);
        front.setZ(-22);
        front.update();
    }

    /**
     * Places the ambient light 3 units left of and 5 rows ahead of the player at height 10, then
     * applies the current program again after the change.
     */
    private void setLight(float fromX, float fromY) {
        ShaderUtils.ambientLightPosition[0] = fromX - 3;
        ShaderUtils.ambientLightPosition[1] = fromY + 5;
        ShaderUtils.ambientLightPosition[2] = 10;
        ShaderUtils.currentProgram.use();
    }

    /**
     * Collects lights from rows y - 5 to y + 5 and returns the two nearest; for y = 10 with lights
     * at rows 8, 13 and 14 the distances are 2, 3 and 4, so the result holds rows 8 and 13.
     */
    private float[][] setLightsForY(int y) {
        ArrayList<float[]> lights = new ArrayList<>();
        for (int i = -5; i <= 5; i++) {
            if (spotLights.get(y + i) != null)
                lights.add(spotLights.get(y + i));
        }

        nearFirstComparator.point = y;
        Collections.sort(lights, nearFirstComparator);

        float[][] out = new float[2][];

        // Fills the two slots in order and stops early when fewer than two lights were found,
        // leaving the rest null.
        for (int i = 0; i < 2; i++) {
            if (i >= lights.size())
                break;
            if (i == 0) {
                out[0] = lights.get(0);
            } else {
                out[1] = lights.get(1);
            }
        }

        return out;
    }

    /**
     * Bobs a bonus 0.3 above and below one unit over its step. The phase is (ms % 3600 + row *
     * 300) / 10 degrees in integer math, so a cycle takes 3.6 s and neighbouring rows are 30°
     * apart; with ms % 3600 = 1800 and row 2 the angle is 240° and the height is z + 1 - 0.26.
     */
    float calculateBonusZ(Level.Bonus bonus) {
        return bonus.roadStep[2] + 1 + (float) Math.sin(Math.toRadians(((int) ((System.currentTimeMillis() % 3600) + bonus.roadStep[1] * 300)) / 10 % 360)) * 0.3f;
    }

    @Override
    public void drawAllGame() {

        // Water goes first with its own program, its texture cycling by level id.
        programWaterTextured3Drop.use();
        waterSurface.draw(waterTextures[levelToDraw.levelId % waterTextures.length]);

        // Example: girlY 12.7 and drawDist 20 give minY 7 and maxY 32.
        final int minY = (int) (girlY - 5);
        final int maxY = (int) (girlY + drawDist);

        try {
            // Drops rows of the previous window that fell outside the new one, in every layer.
            for (int i = startDraw; i <= endDraw; i++) {
                if (i < minY || i > maxY) {
                    for (LineLayer lineLayer : allLineLayers) {
                        lineLayer.removeLine(i);
                    }
                }
            }
        } catch (Exception e) {
            AbstractGameActivity.getMyAnalitics().logException(e);
        }
        // Creates only rows new to the window. After the row's road step and bonus exist, the
        // cached light pairs of rows i - 2 to i are recomputed, because a bonus on row i adds a
        // light those rows may use.
        for (int i = minY; i <= maxY; i++) {
            if (i < startDraw || i > endDraw) {
                try {
                    roadSteps.createLine(i);
                    bonuses.createLine(i);

                    for (int j = -2; j <= 0; j++) {
                        spotLightsForY.put(i + j, setLightsForY(i + j));
                    }
                    Log.e("TMP", "create y = " + i);
                } catch (Exception e) {
                    AbstractGameActivity.getMyAnalitics().logException(e);
                }
            }
        }

        // Refreshes fading, sinking and bonus animation for all live rows every frame.
        try {
            roadSteps.update();
            bonuses.update();
        } catch (Exception e) {
            AbstractGameActivity.getMyAnalitics().logException(e);
        }

        programTextured_ambiLight_2SpotLight.use();

        try {
            // The castle is drawn only once the level end lies within draw distance.
            if (levelToDraw.levelSize < girlY + drawDist) {
                finish.draw();
            }
        } catch (Exception e) {
            AbstractGameActivity.getMyAnalitics().logException(e);
        }

        // Each layer is guarded on its own, so a failure in one is logged and the others still
        // draw.
        for (LineLayer lineLayer : allLineLayers) {
            try {
                lineLayer.draw();
            } catch (Exception e) {
                AbstractGameActivity.getMyAnalitics().logException(e);
            }
        }
        try {
            pony.draw();
        } catch (Exception e) {
            AbstractGameActivity.getMyAnalitics().logException(e);
        }

        // Buttons use the plain textured program, drawn after the lit 3D scene.
        programTextured.use();
        try {
            buttons.draw();
        } catch (Exception e) {
            AbstractGameActivity.getMyAnalitics().logException(e);
        }

        // Stored for the next frame's diff of entering and leaving rows.
        startDraw = minY;
        endDraw = maxY;

        // Sparks are drawn last while holding the lock on their list, and a failing spark is
        // logged without stopping the rest.
        synchronized (pointIskri.allIskri) {
            for (int i = pointIskri.allIskri.size() - 1; i >= 0; i--) {
                try {
                    pointIskri.allIskri.get(i).draw();
                } catch (Exception e) {
                    AbstractGameActivity.getMyAnalitics().logException(e);
                }
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int widthPx, int heightPx) {
        super.onSurfaceChanged(gl, widthPx, heightPx);
        // Rebuilt after every size change, because the button width depends on whether the screen
        // is wider than tall.
        buttons.createNodes();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);

        // Z is up for this scene; programTextured and pointIskri are created here, so drawAllGame
        // needs the surface created first.
        upVector = osZ;
        programTextured_ambiLight_2SpotLight.use();

        programTextured = new ShaderUtils.TexturedProgram();
        pointIskri = new PointIskri(this);
        // Quality 0 makes drawDist start at minSeeDist, 20 rows.
        renderSpeedControl.quality = 0;

        // A 7 by 7 grid of 50-unit water tiles, with its wave settings scaled up from their
        // defaults.
        waterSurface.tileSize = 50;
        waterSurface.columns = 7;
        waterSurface.rows = 7;

        waterSurface.waveScale *= 5;
        waterSurface.secondWaveScale *= 2;
        waterSurface.secondWaveAmplitude *= 2;
    }

    @Override
    public void updateLightAndAnother() {
        super.updateLightAndAnother();

        // A new level object is detected by reference; all layers are cleaned, the castle is
        // dropped and the window is reset so every row is rebuilt for it.
        if (levelToDraw != AbstractGameActivity.getLevel()) {
            levelToDraw = (Level) AbstractGameActivity.getLevel();

            for (LineLayer lineLayer : allLineLayers) {
                lineLayer.clean();
            }
            finish.castleNode = null;
            startDraw = 0;
            endDraw = -1;
        }

        // drawDist goes from 20 to 30 as renderSpeedControl.quality goes from 0 to 1.
        // onSurfaceCreated sets the value to 0, so it starts at 20.
        drawDist = minSeeDist + renderSpeedControl.quality * (maxSeeDist - minSeeDist);

        girlX = levelToDraw.player.x;
        girlY = levelToDraw.player.y;
        girlZ = levelToDraw.player.z;

        setLight(girlX, girlY);
        setEye(girlY);
    }

    /**
     * Draws the player model at the girl position, turned toward the current direction and
     * animated by the player's frame counter.
     */
    class Pony {
        Mesh model = new Mesh(meshLoader, "pony3d", "pony", 0.03f, new float[]{1.3f, 1.3f, 1.3f, 1}, 0);
        TextureCache.TextureRef texture = textureCache.new TextureRef(R.drawable.pony);
        float ponyTurn;

        void draw() {
            if (!model.loaded)
                return;
            // The target heading is -135° when turning right and -45° otherwise; each frame closes
            // a third of the gap, so from -45 toward -135 it goes -75, -95, -108.3.
            float newTurn = (((Level.Girl) levelToDraw.player).turnRight ? -45 : 45) - 90;
            ponyTurn += (newTurn - ponyTurn) / 3;

            // The frame counter modulo the model's part count selects which part is drawn, looping
            // the animation.
            ShaderUtils.currentProgram.draw(new Sprite(model, ((Level.Girl) levelToDraw.player).frame % model.parts.size(),
                    texture,
                    girlX,
                    girlY - 0.1f,
                    0.05f + girlZ,
                    1, 1, 1,
                    0, 0, ponyTurn,
                    null
            ));
        }
    }

    /**
     * One road-step sprite per row, keyed by row y, textured by level id.
     */
    private class RoadSteps extends LineLayer {
        SparseArray<GameRenderer.Element> allRoadSteps = new SparseArray<>();
        Mesh step = new Mesh(meshLoader, 0.05f * (float) Math.sqrt(2), "road", "road", -1);
        TextureCache.TextureRef[] stepTextures = new TextureCache.TextureRef[]{
                textureCache.new TextureRef(R.drawable.mramor),
                textureCache.new TextureRef(R.drawable.road0),
                textureCache.new TextureRef(R.drawable.road1),
                textureCache.new TextureRef(R.drawable.road2),
                textureCache.new TextureRef(R.drawable.road3),
                textureCache.new TextureRef(R.drawable.beton),
                textureCache.new TextureRef(R.drawable.road4),
                textureCache.new TextureRef(R.drawable.road5),
                textureCache.new TextureRef(R.drawable.road6)
        };

        @Override
        void draw() {
            ShaderUtils.currentProgram.drawBatch(allRoadSteps);
        }

        @Override
        void createLine(int y) {
            // Rows without a step are skipped. The sprite is lowered by the square root of 2,
            // turned -45° about Z, uses the row's cached light pair and has its RGB raised to 1.5.
            if (levelToDraw.allSteps.get(y) != null) {
                Sprite sprite = new Sprite(
                        step,
                        0,
                        stepTextures[levelToDraw.levelId % stepTextures.length],
                        levelToDraw.allSteps.get(y)[0],
                        levelToDraw.allSteps.get(y)[1],
                        levelToDraw.allSteps.get(y)[2] - ((float) Math.sqrt(2)),
                        1, 1, 1,
                        0,
                        0,
                        -45,
                        spotLightsForY.get(y)
                );
                sprite.meshColor[0] = sprite.meshColor[1] = sprite.meshColor[2] = 1.5f;
                allRoadSteps.put(y, sprite);
            }
        }

        @Override
        void removeLine(int y) {
            allRoadSteps.remove(y);
        }

        @Override
        void clean() {
            allRoadSteps.clear();
        }

        /**
         * Sets each step's fade alpha, sinks steps more than 1.5 rows behind the player and
         * refreshes their light pair.
         */
        void update() {
            for (int i = 0; i < allRoadSteps.size(); i++) {
                GameRenderer.Element step = allRoadSteps.valueAt(i);
                step.meshColor[3] = Math.max(0, Math.min(1, (girlY + drawDist - allRoadSteps.keyAt(i)) / (drawDist * transparensyDist)));

                // steps left behind sink; a splash is added when a step drops below zero
                if (allRoadSteps.keyAt(i) + 1.5f < girlY) {
                    // Each frame the step drops by 20% of its distance below roadH, at least 0.03:
                    // with roadH 1 and z 0.5 it falls to 0.4; with roadH 0 and z 0 it falls to
                    // -0.03, crossing zero and adding a splash.
                    float newZ = levelToDraw.allSteps.get(allRoadSteps.keyAt(i))[2] - Math.max(0.03f, (levelToDraw.roadH - levelToDraw.allSteps.get(allRoadSteps.keyAt(i))[2]) * 0.2f);
                    if (levelToDraw.allSteps.get(allRoadSteps.keyAt(i))[2] >= 0 && newZ < 0) {
                        waterSurface.addDrop(levelToDraw.allSteps.get(allRoadSteps.keyAt(i))[0], levelToDraw.allSteps.get(allRoadSteps.keyAt(i))[1]);
                    }
                    levelToDraw.allSteps.get(allRoadSteps.keyAt(i))[2] = newZ;
                    // Rebuilds the sprite with the new height; putting an existing key replaces
                    // the value in place, so index i still refers to this row.
                    createLine(allRoadSteps.keyAt(i));
                }
                ((Sprite) allRoadSteps.valueAt(i)).spotLights = spotLightsForY.get(allRoadSteps.keyAt(i));
            }
        }
    }

    /**
     * One cube sprite per row that holds a bonus, plus the colored spot light it registers for
     * that row; access to the level's bonuses is synchronized on that map.
     */
    private class Bonuses extends LineLayer {
        SparseArray<GameRenderer.Element> allBonusesNodes = new SparseArray<>();
        Mesh cube = new Mesh(meshLoader, "standart_figures", "cube_1x1", (float) Math.sqrt(2), null, -1);
        TextureCache.TextureRef texture = textureCache.new TextureRef(R.drawable.bonus);

        @Override
        void draw() {
            ShaderUtils.currentProgram.drawBatch(allBonusesNodes);
        }

        @Override
        void createLine(int y) {
            synchronized (levelToDraw.allBonuses) {
                if (levelToDraw.allBonuses.get(y) == null)
                    return;
                float[] model = new float[16];

                ShaderUtils.setIdentity(model);
                // This first pose bobs on time alone at scale 0.25; update rebuilds the matrix
                // each frame with calculateBonusZ and scale 0.2, so it lasts only until the next
                // update.
                ShaderUtils.translate(levelToDraw.allBonuses.get(y).roadStep[0], levelToDraw.allBonuses.get(y).roadStep[1], levelToDraw.allBonuses.get(y).roadStep[2] + 1 + (float) Math.sin(Math.toRadians((System.currentTimeMillis() / 10) % 360)), model);
                ShaderUtils.rotate(0, 0, (System.currentTimeMillis() / 10) % 360, model);
                ShaderUtils.scale(0.25f, 0.25f, 0.6f, model);
                ShaderUtils.rotate(45, 0, 0, model);
                ShaderUtils.rotate(0, 0, 45, model);
                ShaderUtils.translate(0, 0, -0.5f, model);


                Sprite sprite = new Sprite(
                        cube,
                        0,
                        texture,
                        model,
                        spotLightsForY.get(y)
                );

                // Copied so the alpha written into meshColor later leaves the level's bonus color
                // unchanged.
                sprite.meshColor = levelToDraw.allBonuses.get(y).color.clone();
                allBonusesNodes.put(y, sprite);

                // The light sits 0.2 above the step and takes the bonus color.
                spotLights.put(y, new float[]{/*position*/levelToDraw.allBonuses.get(y).roadStep[0], levelToDraw.allBonuses.get(y).roadStep[1], levelToDraw.allBonuses.get(y).roadStep[2] + 0.2f, 1, sprite.meshColor[0], sprite.meshColor[1], sprite.meshColor[2], 1});
            }
        }

        @Override
        void removeLine(int y) {
            allBonusesNodes.remove(y);
        }

        @Override
        void clean() {
            // Spot lights and their cached pairs exist only for bonuses, so both are cleared with
            // the bonus nodes.
            allBonusesNodes.clear();
            spotLights.clear();
            spotLightsForY.clear();
        }


        /**
         * Rebuilds every live bonus sprite each frame, keeps its light just below the bobbing cube
         * and drops rows whose bonus is gone, switching their light's index 3 to 0; spotLights
         * must hold an entry for every node row.
         */
        void update() {
            synchronized (levelToDraw.allBonuses) {
                for (int i = 0; i < allBonusesNodes.size(); i++) {
                    int y = allBonusesNodes.keyAt(i);

                    if (levelToDraw.allBonuses.get(y) != null) {
                        float[] model = new float[16];

                        ShaderUtils.setIdentity(model);
                        float bonusZ = calculateBonusZ(levelToDraw.allBonuses.get(y));
                        ShaderUtils.translate(levelToDraw.allBonuses.get(y).roadStep[0], levelToDraw.allBonuses.get(y).roadStep[1], bonusZ, model);
                        // Adding row * 10 ms before dividing by 10 offsets each row's spin by one
                        // degree per row.
                        ShaderUtils.rotate(0, 0, ((System.currentTimeMillis() + (long) levelToDraw.allBonuses.get(y).roadStep[1] * 10L) / 10) % 360, model);
                        ShaderUtils.scale(0.2f, 0.2f, 0.6f, model);
                        ShaderUtils.rotate(45, 0, 0, model);
                        ShaderUtils.rotate(0, 0, 45, model);
                        ShaderUtils.translate(0, 0, -0.5f, model);

                        Sprite sprite = new Sprite(
                                cube,
                                0,
                                texture,
                                model,
                                spotLightsForY.get(y)
                        );
                        sprite.meshColor = levelToDraw.allBonuses.get(y).color.clone();
                        allBonusesNodes.put(y, sprite);

                        sprite.meshColor[3] = Math.max(0, Math.min(1, (girlY + drawDist - y) / (drawDist * transparensyDist)));

                        spotLights.get(y)[2] = bonusZ - 0.3f;
                        sprite.spotLights = spotLightsForY.get(y);

                    } else {
                        allBonusesNodes.remove(y);
                        // The next node moves into index i, so it is visited next.
                        i--;
                        spotLights.get(y)[3] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the castle just past the last road step and emits finish sparks.
     */
    private class Finish {
        Mesh castle = new Mesh(meshLoader, 0.02f, "road", "castle", -1);
        TextureCache.TextureRef castleTexture = textureCache.new TextureRef(R.drawable.castle1);
        Element castleNode;

        void draw() {
            // dx is half the x step between the last two rows; with a step of 1 to the right, dx
            // is 0.5, the castle sits 0.5 further right and is turned -45°.
            final float dx = (levelToDraw.allSteps.get(levelToDraw.levelSize - 1)[0] - levelToDraw.allSteps.get(levelToDraw.levelSize - 2)[0]) / 2;
            if (castleNode == null) {
                castleNode = new Sprite(castle,
                        0,
                        castleTexture,
                        levelToDraw.allSteps.get(levelToDraw.levelSize - 1)[0] + dx,
                        levelToDraw.levelSize - 0.5f,
                        levelToDraw.roadH,
                        1, 1, 1,
                        0,
                        0,
                        -dx * 90,
                        null
                );

                // The node keeps castleColor itself, not a copy, so the alpha written each frame
                // lands in castleColor.
                castleNode.meshColor = castleColor;
            }


            castleNode.meshColor[3] = Math.max(0, Math.min(1, (girlY + drawDist - levelToDraw.levelSize) / (drawDist * transparensyDist)));
            ShaderUtils.currentProgram.draw(castleNode);

            // Every third frame a spark is added 10 * dx to the side and 5 rows past the level
            // end.
            if (frame % 3 == 0)
                pointIskri.new FinishIskri(levelToDraw.allSteps.get(levelToDraw.levelSize - 1)[0] + 10 * dx, levelToDraw.levelSize + 5.0f);
        }
    }

    /**
     * Two flat turn buttons drawn in screen space with an identity matrix.
     */
    private class Buttons {
        Mesh plane = new Mesh(meshLoader, "standart_figures", "plane_1x1", (float) Math.sqrt(2), null, -1);
        TextureCache.TextureRef texture = textureCache.new TextureRef(R.drawable.button_r);

        Element left, right;
        float white[] = new float[]{1, 1, 1, 1};
        float green[] = new float[]{0, 1, 0, 1};

        float identityMatrix[] = new float[16];

        Buttons() {
            ShaderUtils.setIdentity(identityMatrix);
            createNodes();
        }

        void createNodes() {

            // Button width is 0.5 when the screen is taller than wide and 0.25 otherwise; the left
            // button gets the negative width, so it is a mirrored copy of the texture.
            float h = 0.5f;

            if (AbstractGameActivity.getScreenW() > AbstractGameActivity.getScreenH())
                h = 0.25f;

            this.left = new Sprite(plane,
                    0,
                    texture,
                    -0.5f,
                    -0.5f,
                    0,

                    -h,
                    0.25f,
                    0.5f,

                    0,
                    0,
                    0,
                    null
            );

            this.right = new Sprite(plane,
                    0,
                    texture,
                    0.5f,
                    -0.5f,
                    0,

                    h,
                    0.25f,
                    0.5f,

                    0,
                    0,
                    0,
                    null
            );
        }

        void draw() {
            // Buttons are hidden when swipes are the control type.
            if (AbstractGameActivity.controlType == AbstractGameActivity.ControlType.swipes)
                return;

            // The button for the current turn direction is shown green and the other white.
            if (((Level.Girl) levelToDraw.player).turnRight) {
                this.left.meshColor = white;
                this.right.meshColor = green;
            } else {
                this.left.meshColor = green;
                this.right.meshColor = white;
            }
            programTextured.drawWithMatrix(left, identityMatrix);
            programTextured.drawWithMatrix(right, identityMatrix);
        }
    }
}
