/*
 * Builds a modal dialog over the game's main frame that offers either to continue the failed run
 * after a rewarded ad or to restart the level. The constructor builds the dimming frame, the inner
 * panel and the text, and registers the dialog on the active view stack. The two buttons then add
 * themselves to that panel. Every way out (back press or either button) writes the "save"
 * preference and calls remove(). remove() detaches the views, unregisters the dialog, installs a
 * new Menu and asks the activity to create the current level. "save" holds the girl's distance
 * only when an ad is about to be shown, and 0 otherwise.
 */
package velravan.alexey.pony3d;

import app.game.AbstractGameActivity;
import app.menu.BlurredLabel;
import app.menu.ButtonBounds;
import app.menu.MainMenu;
import app.menu.MenuButton;
import app.util.BitmapLoader;
import app.util.Prefs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Экран с предложением либо просмотреть рекламу, либо начать уровень сначала.
 */
public class AdsOrRestart implements AbstractGameActivity.ViewStackItem{
    public FrameLayout frame;
    private FrameLayout innerFrame;
    private int frameColor = Color.parseColor("#88000000");
    public String TAG = "AdsOrRestart";

    /**
     * Distance in cells passed from Level; ShowAds stores it as "save" when an ad can be shown.
     */
    int girlY=0;

    /**
     * Экран с предложением либо просмотреть рекламу, либо начать уровень сначала.
     * @param girlY Расстояние, пройденное девочкой, в клетках.
     */
    public AdsOrRestart(int girlY) {
        this.girlY=girlY;
        // create() has to run before the buttons are built, because their constructors add views
        // to innerFrame, which create() sets up. The panel sizes it uses (w, h, textTop, textH)
        // are already set, since field initializers run before the constructor body.
        create();

        // The buttons are not kept in fields; each one attaches its own view to the panel from its
        // constructor.
        new ShowAds();
        new Restart();
    }

    private void createFrame(){
        frame=new FrameLayout(AbstractGameActivity.getActivity());
        frame.setBackgroundColor(frameColor);
        // The listener consumes every touch so taps never reach the game views under the overlay.
        frame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        AbstractGameActivity.getMainFrame().addView(frame);
    }

    protected int w,h;
    private int top;
    private int left;
    {
        // The panel is a 2:1 box whose width is the shorter screen side, centred on screen. For a
        // 1080x1920 screen: w=1080, h=540, top=(1920-540)/2=690, left=0.
        w = Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH());
        h = w / 2;
        top = (AbstractGameActivity.getScreenH() - h) / 2;
        left = (AbstractGameActivity.getScreenW() - w) / 2;
    }

    @SuppressLint("RtlHardcoded")
    private void createRamka(){
        innerFrame=new FrameLayout(AbstractGameActivity.getActivity());
        FrameLayout.LayoutParams lParams=new FrameLayout.LayoutParams(w, h);
        lParams.gravity = Gravity.LEFT| Gravity.TOP;
        lParams.topMargin = top;
        lParams.leftMargin = left;

        frame.addView(innerFrame, lParams);

        ImageView fon=new ImageView(AbstractGameActivity.getActivity());
        // The background is loaded at a requested size capped at 512 per side, and FIT_XY
        // stretches it over the whole panel.
        fon.setImageBitmap(BitmapLoader.load(AbstractGameActivity.getActivity(), R.drawable.rates_fon, Math.min(512,w),Math.min(512,h),0));
        fon.setScaleType(ImageView.ScaleType.FIT_XY);
        innerFrame.addView(fon);
    }

    /**
     * The text band starts at 20% of the panel height and takes half of it. With h=540 that gives
     * textTop=108 and textH=270, leaving 162 px below for the buttons. These initializers rely on
     * h, which the block above sets first.
     */
    int textTop= (int) (h * 0.2f);
    int textH=h/2;

    private void createText(){
        BlurredLabel text=new BlurredLabel(AbstractGameActivity.getActivity());
        text.setTextColor(Color.YELLOW);
        text.setText(AbstractGameActivity.getActivity().getString(R.string.adsForSave));
        text.setGravity(Gravity.CENTER);
        // 80% of the panel width with a 10% left margin, so the label is horizontally centred.
        FrameLayout.LayoutParams fParams=new FrameLayout.LayoutParams((int)(w*0.8f),textH);
        fParams.gravity= Gravity.LEFT| Gravity.TOP;
        fParams.topMargin=textTop;
        fParams.leftMargin= (int) (w*0.10f);
        innerFrame.addView(text, fParams);
    }

    @Override
    public void backPressed() {
        // A back press acts like Restart: the saved progress is cleared before the level is
        // rebuilt.
        Prefs.put("save", AbstractGameActivity.getActivity(), 0);
        remove();
    }

    public void create(){
        createFrame();
        createRamka();
        createText();

        AbstractGameActivity.getActiveViewStack().add(this);
    }

    @Override
    public void remove(){
        // If the frame is already detached, view teardown is skipped, but the stack removal and
        // level rebuild still run.
        ViewGroup parent = (ViewGroup) frame.getParent();
        if (parent!=null) {
            parent.removeView(frame);
            frame.removeAllViews();
        }
        AbstractGameActivity.getActiveViewStack().remove(this);
        // Leaving the dialog always yields a new main menu and a level for the current id.
        // MainActivity.createGame keeps an existing level only if it has that id and has not
        // started.
        AbstractGameActivity.menuAbstract =new Menu();
        AbstractGameActivity.getActivity().createGame(AbstractGameActivity.getCurrentLevel());

    }

    class Restart extends MenuButton {

        public Restart() {
            // h - textH - textTop is the space left under the text band (162 for h=540), and
            // textTop + textH is where that band ends. ShowAds passes the same first three values
            // and differs only in the last one.
            super(new ButtonBounds((int) (w * 0.45f),
                            h - textH - textTop,
                            textTop + textH, (int) (w * 0.05f)),

                            R.drawable.button_1_fon,
                    R.drawable.button_1_decor,

                    AbstractGameActivity.getActivity().getString(R.string.restart),
                    null,
                    -1,

                    AbstractGameActivity.getActivity(),

                    Color.argb(180, 255, 100, 100),
                    MainMenu.buttonPressedColor
            );
            // controlledView and viewParams come from MenuButton; adding them to innerFrame places
            // the button inside the panel.
            innerFrame.addView(controlledView, viewParams);
        }

        @Override
        public void click() {
            Prefs.put("save", AbstractGameActivity.getActivity(), 0);
            AdsOrRestart.this.remove();
        }
    }

    class ShowAds extends MenuButton {

        public ShowAds() {
            super(new ButtonBounds((int) (w * 0.45f),
                            h - textH - textTop,
                            textTop + textH, w / 2),
                            R.drawable.button_1_fon,
                    R.drawable.button_1_decor,

                    AbstractGameActivity.getActivity().getString(R.string.adsAndContinue),
                    null,
                    -1,

                    AbstractGameActivity.getActivity(),

                    Color.argb(180, 0, 255, 0),
                    MainMenu.buttonPressedColor
            );
            innerFrame.addView(controlledView, viewParams);
        }

        @Override
        public void click() {
            // remove() runs before the ad check, so the menu and level are rebuilt whatever the ad
            // outcome.
            AdsOrRestart.this.remove();
            try {
                // "save" becomes girlY only when an ad is ready. Otherwise it is reset to 0 and a
                // toast is shown. Any Exception or Error from the ad control is logged rather than
                // thrown.
                if (AbstractGameActivity.getAdsControl().isLoaded()) {

                    Prefs.put("save", AbstractGameActivity.getActivity(), girlY);
                    AbstractGameActivity.getAdsControl().show();
                } else {
                    Prefs.put("save", AbstractGameActivity.getActivity(), 0);
                    Toast.makeText(AbstractGameActivity.getActivity(), "ADS not loaded. Check internet connection.", Toast.LENGTH_LONG).show();
                }
            }catch (Exception | Error e){
                AbstractGameActivity.getMyAnalitics().logException(e);
            }

        }

    }

}
