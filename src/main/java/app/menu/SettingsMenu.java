/*
 * Builds a settings dialog: a dark backdrop frame that swallows touches, a centered square panel
 * (ramka) with a background image, a scrolling column of rows and a close button. The constructor
 * only computes size and position. create() builds the views and pushes the menu onto the active
 * view stack, and the add methods need it to have run first because they write into ramka and
 * linearLayout. Each volume row binds a 0..100 SeekBar to a 0..1 sound volume and logs the
 * released position in tenths. remove(), reached through the close button or Back, detaches the
 * backdrop and pops the menu.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import app.game.AbstractGameActivity.ViewStackItem;
import app.res.DrawableIds;
import app.res.StringIds;
import app.util.BitmapLoader;

import static app.game.AbstractGameActivity.getActiveViewStack;
import static app.game.AbstractGameActivity.getActivity;
import static app.game.AbstractGameActivity.getMyAnalitics;
import static app.game.AbstractGameActivity.getScreenH;
import static app.game.AbstractGameActivity.getScreenW;
import static app.game.AbstractGameActivity.getSound;

public class SettingsMenu implements ViewStackItem {

    public String TAG = "Settings";
    public MainMenu menuAbstract;
    public FrameLayout frame;
    private FrameLayout ramka;
    private int left;
    private int top;

    protected int w, h;
    /**
     * Alpha 0xdd (221 of 255) makes the backdrop dark but slightly see-through.
     */
    private int frameColor = Color.parseColor("#dd000000");

    protected LinearLayout linearLayout;

    public SettingsMenu(MainMenu menuAbstract) {
        this.menuAbstract = menuAbstract;
        // The panel is a square on the shorter screen side, centered. A 1280×720 screen gives w =
        // h = 720, top 0 and left 280.
        w = Math.min(getScreenW(), getScreenH());
        h = w;
        top = (getScreenH() - h) / 2;
        left = (getScreenW() - w) / 2;
    }

    private void createFrame() {
        frame = new FrameLayout(getActivity());
        frame.setBackgroundColor(frameColor);
        // The backdrop consumes every touch, so taps on it never reach views behind it.
        frame.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @SuppressLint("RtlHardcoded")
    private void createRamka() {
        ramka = new FrameLayout(getActivity());
        LayoutParams params = new LayoutParams(w, h);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.topMargin = top;
        params.leftMargin = left;
        frame.addView(ramka, params);
        ImageView bg = new ImageView(getActivity());
        // The background is requested at no more than 512 px a side, and FIT_XY stretches it to
        // the full panel.
        bg.setImageBitmap(BitmapLoader.loadBitmap(getActivity(), DrawableIds.rates_fon, Math.min(512, w), Math.min(512, h), 0));
        bg.setScaleType(ScaleType.FIT_XY);
        ramka.addView(bg);
    }

    @SuppressLint("RtlHardcoded")
    private void createScrollView() {
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.setBackgroundResource(DrawableIds.frame1);
        // The scroll area has 2% padding and is 90% by 70% of the panel, placed 15% down and 5%
        // in. For 720, that is 648×504 at (36, 108).
        scrollView.setPadding((int) (w * 0.02f), (int) (h * 0.02f), (int) (w * 0.02f), (int) (h * 0.02f));
        LayoutParams verParams = new LayoutParams((int) (w * 0.9f), (int) (h * 0.7f));
        verParams.gravity = Gravity.LEFT | Gravity.TOP;
        verParams.topMargin = (int) (h * 0.15f);
        verParams.leftMargin = (int) (w * 0.05f);
        ramka.addView(scrollView, verParams);
        linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linearLayout);
        // Added after the scroll view, so the close button draws above it inside ramka.
        SettingsCloseButton closeButton = new SettingsCloseButton();
        ramka.addView(closeButton.controlledView, closeButton.viewParams);
    }

    @SuppressLint("RtlHardcoded")
    public void addAbout() {
        try {
            // The version label sits in the top band above the scroll area: half the panel width,
            // centered by a 25% left margin and 12% tall, so 360×86 at left 180 for 720.
            BlurredLabel versionNameTV = new BlurredLabel(getActivity());
            versionNameTV.setTextColor(Color.YELLOW);

            PackageInfo packageInfo = getActivity().getApplicationContext().getPackageManager()
                    .getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
            versionNameTV.setText(getActivity().getString(StringIds.version) + ":  " + packageInfo.versionName);
            versionNameTV.setGravity(Gravity.CENTER);
            LayoutParams versionNameParams = new LayoutParams((int) (w * 0.5f), (int) (h * 0.12f));
            versionNameParams.gravity = Gravity.LEFT | Gravity.TOP;
            versionNameParams.topMargin = 0;
            versionNameParams.leftMargin = (int) (w * 0.25f);
            ramka.addView(versionNameTV, versionNameParams);
        } catch (NameNotFoundException e) {
            getMyAnalitics().reportException(e, "addAbout");
        }
    }

    @SuppressLint("RtlHardcoded")
    public void addMusicVolumeControl() {
        // Each row is a sixth of the panel height (120 px for 720). The label takes the left
        // third, and the bar is half the width and starts at one third.
        int rowH = h / 6;
        FrameLayout musicVolumeFrame = new FrameLayout(getActivity());
        musicVolumeFrame.setBackgroundResource(DrawableIds.strings_fon);
        linearLayout.addView(musicVolumeFrame, LayoutParams.MATCH_PARENT, rowH);

        SeekBar musicVolBar = new SeekBar(getActivity());
        musicVolBar.setMax(100);
        // The volume as a 0..1 float becomes progress 0..100, truncated, so 0.555 shows as 55.
        musicVolBar.setProgress((int) (getSound().getMusicVolume() * 100.0f));
        // The listener is attached after setProgress, so the initial value is not written back to
        // the sound.
        musicVolBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                try {
                    getSound().setMusicVolume(progress * 1.0f / 100.0f);
                } catch (Throwable t) {
                    getMyAnalitics().reportException(t);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int MIN_STEP_SMALL = 10;
                    // The released position is scaled to tenths with integer division, so progress
                    // 57 logs "5/10".
                    int step = (seekBar.getProgress() * MIN_STEP_SMALL) / seekBar.getMax();
                    getMyAnalitics().logEvent("Settings", "Music vol=" + step + "/" + MIN_STEP_SMALL);
                } catch (Throwable t) {
                    getMyAnalitics().reportException(t);
                }
            }
        });
        LayoutParams volBarParams = new LayoutParams(w / 2, LayoutParams.WRAP_CONTENT);
        volBarParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        volBarParams.leftMargin = w / 3;
        musicVolumeFrame.addView(musicVolBar, volBarParams);

        TextView musicVolumeTV = new ShadowLabel(getActivity());
        musicVolumeTV.setText(StringIds.musicVolume);
        musicVolumeTV.setTextColor(Color.WHITE);
        musicVolumeTV.setGravity(Gravity.CENTER);
        musicVolumeTV.setPadding(0, 3, 0, 3);
        musicVolumeFrame.addView(musicVolumeTV, w / 3,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }


    @SuppressLint("RtlHardcoded")
    public void addVolumeControl() {
        int rowH = h / 6;
        FrameLayout volumeFrame = new FrameLayout(getActivity());
        volumeFrame.setBackgroundResource(DrawableIds.strings_fon);
        linearLayout.addView(volumeFrame, LayoutParams.MATCH_PARENT, rowH);

        SeekBar allVolBar = new SeekBar(getActivity());
        allVolBar.setMax(100);
        allVolBar.setProgress((int) (getSound().getVolume() * 100.0f));
        allVolBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                try {
                    getSound().setVolume(progress * 1.0f / 100.0f);
                } catch (Throwable t) {
                    getMyAnalitics().reportException(t);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int MIN_STEP_SMALL = 10;
                    int step = (seekBar.getProgress() * MIN_STEP_SMALL) / seekBar.getMax();
                    getMyAnalitics().logEvent(TAG, "All vol=" + step + "/" + MIN_STEP_SMALL);
                } catch (Throwable t) {
                    getMyAnalitics().reportException(t);
                }
            }
        });
        LayoutParams volBarParams = new LayoutParams(w / 2, LayoutParams.WRAP_CONTENT);
        volBarParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        volBarParams.leftMargin = w / 3;
        volumeFrame.addView(allVolBar, volBarParams);

        TextView volumeTV = new ShadowLabel(getActivity());
        volumeTV.setText(StringIds.volume);
        volumeTV.setTextColor(Color.WHITE);
        volumeTV.setGravity(Gravity.CENTER);
        volumeTV.setPadding(0, 3, 0, 3);
        volumeFrame.addView(volumeTV, w / 3, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    class SettingsCloseButton extends MenuButton {
        public SettingsCloseButton() {
            // Bounds are derived from the panel's w and h, so the button scales with the shorter
            // screen side.
            super(new ButtonBounds(SettingsMenu.this.w / 2, (int) (SettingsMenu.this.h * 0.15f), (int) (SettingsMenu.this.h * 0.84f), SettingsMenu.this.w / 4),
                    DrawableIds.button_1_fon, DrawableIds.button_1_decor, getActivity().getString(StringIds.Close),
                    null, -1, getActivity(), MainMenu.buttonsColor, MainMenu.buttonPressedColor);
        }

        @Override
        public void click() {
            SettingsMenu.this.remove();
        }
    }

    @Override
    public void backPressed() {
        remove();
    }

    public void create() {
        // Order matters here: ramka is added into frame, and the scroll view and close button are
        // added into ramka.
        createFrame();
        createRamka();
        createScrollView();
        getActiveViewStack().add(this);
    }

    @Override
    public void remove() {
        // If the backdrop has no parent, its children are left in place; the stack entry is
        // removed either way.
        ViewGroup parent = (ViewGroup) frame.getParent();
        if (parent != null) {
            parent.removeView(frame);
            frame.removeAllViews();
        }
        getActiveViewStack().remove(this);
    }
}
