/*
 * Concrete game activity that plugs this game into the AbstractGameActivity framework. Before
 * super.onCreate, onCreate registers the ad unit and ad network and sets the ad interval. It then
 * restores the control type from prefs, loads sounds, builds the ad-prep overlay, creates level 0
 * and installs touch control. createGame is how levels are made by onCreate, showMenu and
 * AdsOrRestart; an unstarted level with the same id is reused.
 */
package velravan.alexey.pony3d;

import app.game.AbstractGameActivity;
import app.game.core.Sound;
import app.util.Prefs;
import app.render.GameView;

import android.os.Bundle;
import android.view.WindowManager;

import velravan.alexey.pony3d.GLES.MyGameView;

public class MainActivity extends AbstractGameActivity {

    public MainActivity(){
        System.out.println("MainActivity");
        analiticsId= "YOUR_ANALYTICS_ID";
    }

    @Override
    public void addScoreText(String score){
        super.addScoreText(score);
    }

    /**
     * Создаёт уровень, если такой же ещё не создан и не запущен.
     * @param id - номер уровня.
     */
    @Override
    public void createGame(int id){
        System.out.println("MainActivity.createGame");
        // A level with the same id that has not started yet is reused. In any other case, level
        // is replaced with a new Level.
        if (level !=null) {
            if ((level.levelId == id)&&(!level.isStarted())) return;
        }
        level =new Level(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("MainActivity.onCreate");

        //добавили рекламу
        getAdsControl().new AdUnit("YOUR_AD_UNIT_ID");
        getAdsControl().new AdNetwork("YOUR_APP_ID", "YOUR_APP_SIGNATURE");

        getAdsControl().interval=30*1000;

        super.onCreate(savedInstanceState);

        String controlTypeS= null;
        // If the stored value has another type, Prefs.get throws ClassCastException. The default
        // name is then written and controlTypeS stays null, which selects buttonsAndSwipes below.
        try {
            controlTypeS = Prefs.get("controlType", this);
        } catch (ClassCastException e) {
            Prefs.put("controlType", this, ControlType.buttonsAndSwipes.name());
        }
        if (controlTypeS!=null){
            switch (controlTypeS){
                case "buttonsAndSwipes":
                    controlType=ControlType.buttonsAndSwipes;
                    break;
                case "buttons":
                    controlType=ControlType.buttons;
                    break;
                case "swipes":
                    controlType=ControlType.swipes;
                    break;
                // Any unknown stored name also falls back to buttonsAndSwipes.
                default:
                    controlType=ControlType.buttonsAndSwipes;
            }
        } else {
            controlType=ControlType.buttonsAndSwipes;
        }

        // These static sounds are what Level plays on win, bonus pickup and the splash into water.
        Sound.win= Sound.load(R.raw.win);
        Sound.bonus= Sound.load(R.raw.bonus);
        Sound.splash= Sound.load(R.raw.bul);
        adsPrepare=new AbstractGameActivity.AdsPreparer();

        createGame(0);
        getMainFrame().setOnTouchListener(new MyTouchControl());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // Paint gets the same size AdsOrRestart uses for its panel: the shorter screen side by
        // half of it.
        int paintW= Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH());
        int paintH = (paintW / 2);
        new Paint(paintW, paintH);

    }

    @Override
    public void onPause(){
        // Sound is paused before the base class handles the pause.
        AbstractGameActivity.getSound().pause();
        super.onPause();
    }


    @Override
    public void onResume(){
        super.onResume();
        System.out.println("MainActivity.onResume");
    }

    @Override
    public GameView createGameView() {
        return new MyGameView(this);
    }

    @Override
    public void showMenu(){
        // Posted to the UI thread because building the Menu creates views. Failures are logged,
        // not thrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AbstractGameActivity.menuAbstract =new Menu();
                    createGame(AbstractGameActivity.getCurrentLevel());
                } catch (Throwable e){
                    AbstractGameActivity.getMyAnalitics().logException(e);
                }
            }
        });
    }

    @Override
    public void stepNotStartedLevel(){

    }

    @Override
    public void updateScoreAllLevels(){
        // The total across levels goes in the same score text slot that a level fills with
        // "collected/total".
        addScoreText(getScoreAllLevels()+"");
    }
}
