/*
 * Generates a seeded winding road of unit steps with bonus pickups, then runs the girl along it
 * frame by frame. createLevel fills allSteps (step index to {x, y, roadH}) and allBonuses before
 * Girl is built, because the Girl constructor reads the first two steps. While the level is
 * playing, each Girl.step() moves diagonally and calls checkStep and checkBonus, which may end the
 * run through gameOver() or win(), or collect a Bonus. After the run ends, the girl either falls
 * into water or keeps running among sparks. stopCurrentLevelAfterGO then hides the ad-prep overlay
 * and shows AdsOrRestart on the UI thread.
 */
package velravan.alexey.pony3d;

import app.game.AbstractGameActivity;
import app.game.core.Sound;
import app.game.core.level.GameLevel;
import app.game.core.level.MovingObject;
import app.util.Prefs;

import android.util.SparseArray;

import velravan.alexey.pony3d.GLES.MyRenderer;

import java.util.Random;

public class Level extends GameLevel {

    public int levelSize;
    public int drawDist;

    @Override
    public void disableControl() {
    }

    @Override
    public void enableControl() {
    }

    Level(int levelId){
        super(AbstractGameActivity.getActivity(), levelId);
        this.levelId=levelId;

        winFramesDelay=40;
        gameOverFramesDelay=48;
        // Must run before new Girl(), whose constructor reads allSteps at indices 0 and 1.
        createLevel(this.levelId);

        player=new Girl();
        // Counted right after generation, before anything is collected, and stored per level id.
        bonusesCount = allBonuses.size();
        Prefs.put("bonusesCount_"+levelId, AbstractGameActivity.getActivity(), bonusesCount);
    }

    float girlRunToX =0;
    public float roadH = 10;
    /**
     * Four-component colours; bonuses and win sparks each pick one at random.
     */
    public float[][] myColors=new float[][]{
            new float[]{1,0,1,1},
            new float[]{0,1,1,1},
            new float[]{1,1,0,1},

            new float[]{1,0,0,1},
            new float[]{0,1,0,1},
            new float[]{0,0,1,1}
    };

    /**
     * Задание уровня. Заполняются массивы бонусов и шагов.
     */
    private void createLevel(int level){
        // Level 0 gives 50 steps; level 3 gives 80.
        levelSize = level*10+50;
        float[] step;
        step=new float[]{0, 0, roadH};
        allSteps.put(0, step);

        // true - right false - left. Куда повернуло дорогу на подходе к i точке?
        Random rand = new Random(level);
        for (int i = 1; i < levelSize; i++) {
            boolean rightNotLeft=rand.nextBoolean();
            // When x is above 6 the road turns left, and below -6 it turns right, so step x stays
            // within -7..7.
            if (step[0]>6) rightNotLeft=false;
            if (step[0]<-6) rightNotLeft=true;
            // The final step always turns back toward x=0: right from a negative x, left
            // otherwise. checkStep later compares this last turn with the girl's direction.
            if (i==levelSize - 1) rightNotLeft=step[0]<0;
            step = new float[]{step[0]+(rightNotLeft?1:-1), i, roadH};
            allSteps.put(i, step);
            // Bonuses can appear only on steps 11..levelSize-4, each with roughly 20% chance.
            // Because of short-circuiting, nextFloat is drawn only inside that range, so
            // reordering these conditions would change every generated road.
            if ((i>10) && (i<levelSize-3)&& (rand.nextFloat()>0.8f)){
                Bonus bonus=new Bonus(step, myColors[rand.nextInt(myColors.length)]);
                allBonuses.put(i, bonus);
            }
        }

    }

    /**
     * Игрок, бегущий по дороге.
     * Координаты - не экранные, а внутриигровые.
     */
    public class Girl extends MovingObject {

        /**
         * Per-frame speed grows with the level: 0.07 at level 0, 0.083 at level 10.
         */
        public float stepDist = 0.07f+0.0013f*levelId;
        public int frame=0;//номер кадра
        public volatile boolean turnRight;

        Girl() {
            x = 0;
            y = 0;
            z = roadH;
            size = 0.8f;
            // She starts heading right exactly when step 1 lies to the right of step 0.
            turnRight=allSteps.get(1)[0]>allSteps.get(0)[0];
        }

        private void checkBonus(){

            // Bonuses are keyed by the step's y, so the rounded girl y finds the nearby one. It is
            // taken only within 0.4 of its step in the x-y plane.
            if (allBonuses.get(Math.round(y))!=null){
                Bonus bonus = allBonuses.get(Math.round(y));

                if (Math.hypot(x- bonus.roadStep[0], y- bonus.roadStep[1])<0.4f) {
                    bonus.get();

                }
            }
        }

        private void checkStep(){

            // A Manhattan distance above 1.05 from the cell means she has left its square. For a
            // cell at (3,5), a girl at (3.6,5.6) scores 1.2. She is fine if the next cell is (4,6)
            // (distance 0.8), but fails if it is (2,6) (distance 2.0).
            float[] currentCell=allSteps.get((int) y);
            if (currentCell!=null){
                if (!(Math.abs(x- currentCell[0])+Math.abs(y- currentCell[1])>1.05f)) return;
                //пони немного перелетела ступеньку
                float[] nextCell=allSteps.get((int) y+1);
                if ((nextCell!=null) && (Math.abs(x- nextCell[0])+Math.abs(y- nextCell[1])>1.05f)) {
                    gameOver();
                }
                // When a next cell exists the method returns here, even after calling gameOver
                // above.
                if (nextCell!=null){
                    return;
                } else {
                    // On the last cell, she wins only if her heading matches the road's final
                    // turn; any mismatch falls through to gameOver.
                    boolean nextTurnRight=currentCell[0]>allSteps.get((int) (y-1))[0];
                    if (nextTurnRight==((Girl) player).turnRight){//попала на тот участок, куда должна была попасть
                        win();
                        return;
                    }
                }
            } else if (y>levelSize-1){
                win();
                return;
            }
            gameOver();
        }


        @Override
        public void step() {
            frame++;

            if (isGameOver){
                // The ad-prep overlay's alpha rises by a fixed step each frame once framesDelay is
                // 20 or less.
                if (framesDelay<=20) {//ads preparing
                    AbstractGameActivity.adsPrepare.setAlpha(AbstractGameActivity.adsPrepare.alpha+12.78f);
                }
                if (!isWin) {
                    // While falling, horizontal speed decays by 5% per frame.
                    stepDist *= 0.95;
                    y += stepDist;
                    x = turnRight ? x + stepDist : x - stepDist;

                    float oldz=z;
                    // The drop is at least 0.03 and grows with depth: from z=10 it is 0.03 per
                    // frame, and at z=5 it is 1.0, so the fall speeds up.
                    z = z - Math.max(0.03f,(roadH-z)*0.2f);
                    // The splash fires only on the frame z crosses from non-negative to below
                    // zero.
                    if ((oldz>=0)&&(z<0)){

                        AbstractGameActivity.getSound().play(Sound.splash,0.5f,10);
                        ((MyRenderer)AbstractGameActivity.getGameView().gameRenderer).waterSurface.addDrop(x,y);

                    }
                } else {//if isWin

                    float[] lastPoint = allSteps.get(levelSize - 1);
                    // dx is the road's last turn (+1 or -1), so sparks scatter up to 10 cells out
                    // toward that side; one spark is made per frame.
                    float dx=allSteps.get(levelSize - 1)[0]-allSteps.get(levelSize - 2)[0];
                    float currentX = (float) (lastPoint[0]+dx*10*Math.random());
                    float currentY = (float) (lastPoint[1]-Math.random()*3);
                    float currentZ = (float) (lastPoint[2]+Math.random()*5);
                    float[] myColor = myColors[(int)(myColors.length*Math.random())];
                    ((MyRenderer) AbstractGameActivity.getGameView().gameRenderer).pointIskri.new BonusIskri(currentX, currentY, currentZ, myColor);

                    //дальше бежим
                    if (y < levelSize + 4) {
                        y+=stepDist;
                        x = turnRight ? x + stepDist : x - stepDist;
                    }
                }
            } else {
                y += stepDist;
                x = turnRight ? x + stepDist : x - stepDist;

                checkStep();
                checkBonus();
            }

        }

    }

    public final SparseArray<float[]> allSteps = new SparseArray<>();

    public class Bonus {
        public float[] roadStep;
        public float[] color;

        Bonus(float[] roadStep, float[] color){
            this.roadStep=roadStep;
            this.color=color;
        }

        void get(){
            synchronized (allBonuses) {
                // The key is the step's rounded y, matching the index i under which createLevel
                // stored the bonus.
                allBonuses.remove(Math.round(roadStep[1]));
            }
            ((MyRenderer) AbstractGameActivity.getGameView().gameRenderer).pointIskri.new BonusIskri(this);
            levelScore++;

            AbstractGameActivity.getSound().play(Sound.bonus,0.5f,10);
            AbstractGameActivity.getActivity().addScoreText(levelScore + "/" +bonusesCount);
        }

    }
    public final SparseArray<Bonus> allBonuses = new SparseArray<>();
    @Override
    public void gameOver(){
        // checkStep can call gameOver on several frames; only the first one reaches the base
        // class.
        if (!isGameOver){
            super.gameOver();
        }
    }

    private void askRestartOrRevardedVideo(){
        AbstractGameActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //будет показан запрос про рекламу
                try {
                    // Runs on the UI thread because the dialog creates views. The girl's y is
                    // truncated to whole cells, and any Throwable is logged.
                    new AdsOrRestart((int) player.y);
                } catch (Throwable e){
                    AbstractGameActivity.getMyAnalitics().logException(e);
                }
            }
        });
    }

    @Override
    public void stopCurrentLevelAfterGO(){
        AbstractGameActivity.adsPrepare.dismiss();//убрали экран подготовки к рекламе
        askRestartOrRevardedVideo();
    }

    @Override
    public void win(){
        // A win after a game over is ignored, and its sound does not play.
        if (!isGameOver){
            AbstractGameActivity.getSound().play(Sound.win,0.5f,10);
            super.win();
        }

    }

    @Override
    public void start(){
        super.start();
        // Resets the score display to "0/total" for the new level.
        AbstractGameActivity.getActivity().addScoreText("0/" +bonusesCount);
    }
}
