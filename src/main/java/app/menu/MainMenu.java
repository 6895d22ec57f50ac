/*
 * Builds the game's start menu in one FrameLayout that is added to the activity's menu frame. It
 * holds a start button, a settings button, a VR toggle, a sliding rates panel with a player-name
 * field, and a sliding level picker whose horizontal scroller loads the level under its centre.
 * Every constructor ends in createMenu, which registers this menu on the active view stack and
 * creates the widgets in a fixed order: the VR button and the level picker size themselves from
 * settingsButton, so it must exist first. The name field, the delayed name-check thread and the
 * loading overlay are shared between the text watcher, a background thread and runnables posted to
 * the UI thread. remove() undoes the registration and switches off the renderer-drawn start
 * button, calibration button and centre point.
 */
package app.menu;

import app.game.AbstractGameActivity;
import app.game.ExitPrompt;
import app.render.GameRenderer;
import app.res.DrawableIds;
import app.res.StringIds;
import app.util.BitmapLoader;
import app.util.Prefs;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Acts as an entry on the activity's view stack, so back presses reach backPressed and the stack
 * can call remove().
 */
public class MainMenu implements AbstractGameActivity.ViewStackItem {

    public FrameLayout menuFrame;
    public EmbossedLabel start;
    public EmbossedLabel nameText;
    public EmbossedLabel levelText;
    public EmbossedLabel waitText;
    public SettingsButton settingsButton;
    StartButton startButton;
    public VrButton vrButton;
    LoadingOverlay loading;
    LevelSelect levelSelect;
    public RatesFrame ratesFrame;

    public EditText nameEditText;
    /**
     * Background thread that shows the "too short" error one second after an edit; each new edit
     * interrupts and replaces it.
     */
    public Thread nameChecker;
    public int scoreW;
    /**
     * Shared normal and pressed colours for every menu button, both drawn with alpha 0x99.
     */
    public static int buttonsColor = Color.parseColor("#99ff00ba"), buttonPressedColor = Color.parseColor("#99e4ff00");
    public ColorPicker paint;
    public MenuButton paintButton;
    /**
     * Upper bound on level labels and lock cells in the scroller; the no-argument constructor
     * keeps this large default.
     */
    public int maximumLevel = 1_000_000;
    /**
     * Level that starts selected: its label is always green, the scroller centres on it, and its
     * game is created when the scroller is built.
     */
    public int currentLevel;

    /**
     * Takes the level to show from AbstractGameActivity and builds the menu straight away, so the
     * object is on screen when the constructor returns.
     */
    public MainMenu() {
        super();
        currentLevel = AbstractGameActivity.getCurrentLevel();
        createMenu();
    }

    public MainMenu(int maxLevel) {
        super();
        this.maximumLevel = maxLevel;
        currentLevel = AbstractGameActivity.getCurrentLevel();
        createMenu();
    }

    /**
     * Lets the caller set both bounds instead of reading the current level from the activity.
     */
    public MainMenu(int maxLevel, int currentLevel) {
        super();
        this.maximumLevel = maxLevel;
        this.currentLevel = currentLevel;
        createMenu();
    }

    /**
     * Turns on the renderer's shared centre point; remove() turns it off again.
     */
    private void addCenterPoint() {
        GameRenderer.CENTER_POINT.enabled = true;
    }

    /**
     * Makes this menu the calibration button's listener; createMenu then resets its enabled flag
     * from the VR mode.
     */
    private void addCalibrationButton() {
        ((GameRenderer.CalibrationButton) GameRenderer.CALIBRATION_BUTTON).listener = MainMenu.this;
        GameRenderer.CALIBRATION_BUTTON.enabled = true;
    }

    @Override
    public void backPressed() {
        // Only shows an exit prompt; the menu stays on the stack until something calls remove().
        new ExitPrompt();
    }

    /**
     * Logs the chosen level, hides the soft keyboard while the name field is still attached,
     * starts the loaded level if there is one, then tears the menu down with remove(), which runs
     * even when no level exists.
     */
    public void startClick() {
        Log.d("Menu", "start");
        AbstractGameActivity.getMyAnalitics().logEvent("game. levelId:" + currentLevel);
        hideKeyboard();
        if (AbstractGameActivity.getLevel() != null)
            AbstractGameActivity.getLevel().start();
        remove();
    }

    /**
     * Filters each edit of the name field, then stores the name or warns that it is too short.
     */
    TextWatcher textWatcher = new TextWatcher() {

        // Allowed name characters: lower- and upper-case Latin letters, digits and the space that
        // opens the second literal.
        String alphabet = "abcdefghijklmnopqrstuvwxyz" +
                " ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "0123456789";

        // Deletes every character not in alphabet and cuts the result to 20 characters. It returns
        // the filtered text at once; the field itself is rewritten later on the UI thread, and
        // only if something changed.
        private String sanitize(String input) {
            boolean changed = false;
            String filtered = input;
            for (int i = 0; i < filtered.length(); i++) {
                // After a deletion i is stepped back, so the character that moved into slot i is
                // checked too: for "a_b" the '_' at 1 is removed, i goes back to 0, then 'b' at 1
                // is kept, giving "ab".
                if (!alphabet.contains(filtered.substring(i, i + 1))) {
                    filtered = filtered.substring(0, i) + filtered.substring(i + 1);
                    i--;
                    changed = true;
                }
            }
            // A name over 20 characters is cut to its first 20.
            if (filtered.length() > 20) {
                filtered = filtered.substring(0, 20);
                changed = true;
            }
            if (changed) {
                final String result = filtered;
                // Posted rather than done inline because it runs inside afterTextChanged; the
                // watcher is detached around setText so that writing the cleaned text does not
                // start another round of sanitize and checkName.
                AbstractGameActivity.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (nameEditText != null) {
                                nameEditText.removeTextChangedListener(textWatcher);
                                nameEditText.setText(result);
                                nameEditText.addTextChangedListener(textWatcher);
                                // Puts the caret after the last kept character, since setText
                                // would leave it at the start.
                                nameEditText.setSelection(result.length());
                            }
                        } catch (Throwable t) {
                            AbstractGameActivity.getMyAnalitics().logError(t);
                        }
                    }
                });
            }
            return filtered;
        }

        // Cancels any pending warning thread first, so only the latest edit can raise the error. A
        // name of two characters or fewer starts a new one-second warning thread; a longer name is
        // saved under "login" at once. For example, "ab" shows the error unless another edit comes
        // within the second, while "abc" is stored.
        private void checkName(String newName) {
            if (nameChecker != null) {
                // The interrupt ends the sleep with InterruptedException, which the thread
                // swallows, so a cancelled check posts nothing; once the sleep is over the error
                // has already been posted.
                nameChecker.interrupt();
                nameChecker = null;
            }

            if (newName.length() <= 2) {
                nameChecker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TimeUnit.SECONDS.sleep(1);
                            AbstractGameActivity.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (nameEditText != null)
                                            nameEditText.setError(AbstractGameActivity.getActivity().getString(StringIds.loginTooShort));
                                    } catch (Throwable t) {
                                    }
                                }
                            });

                        } catch (InterruptedException ignored) {
                        }
                    }
                });
                nameChecker.start();
            } else {
                // Short names are never written, so the last stored login of three or more
                // characters stays in Prefs.
                Prefs.put("login", AbstractGameActivity.getActivity(), newName);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Checks the sanitized text, so the stored name is already filtered and cut even
            // before the field shows it.
            checkName(sanitize(editable.toString()));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };
    /**
     * Rates panel that slides between stored bounds; it carries the name input and a ScrollView
     * that the net service fills when register(ratesFrame) is called.
     */
    public class RatesFrame extends BaseFrame {
        public FrameLayout menuFrame;
        /**
         * Field initialisers run after super() returns, so panel is the FrameLayout passed to the
         * BaseFrame constructor.
         */
        FrameLayout panel = controlledView;

        /**
         * One row at 17% of the panel height: a yellow label on the left half and an editable name
         * on the right half, over a frame image. With a 900x540 panel, w=720, h=54, x=90 and y=91,
         * so the label sits at left 90 and the field at 450, each 360 wide.
         */
        class NameInput {
            BlurredLabel nameLabel = new BlurredLabel(AbstractGameActivity.getActivity());

            @SuppressLint("RtlHardcoded")
            public NameInput() {
                int w = (int) (positions[0].width * 0.8f), h = (int) (positions[0].height * 0.1f);
                String labelText = AbstractGameActivity.getActivity().getString(StringIds.enterName) + ":";
                nameLabel.setText(labelText);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w / 2, h);
                int x = (int) (positions[0].width * 0.1f), y = (int) (positions[0].height * 0.17f);
                nameLabel.setGravity(Gravity.CENTER);
                nameLabel.setTextColor(Color.YELLOW);
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.topMargin = y;
                params.leftMargin = x;
                panel.addView(nameLabel, params);
                nameEditText = new EditText(AbstractGameActivity.getActivity());
                nameEditText.setBackgroundColor(Color.TRANSPARENT);
                nameEditText.setGravity(Gravity.CENTER);
                nameEditText.setTextColor(Color.BLACK);
                nameEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, positions[0].height * 0.07f);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w / 2, h);
                layoutParams.topMargin = y;
                layoutParams.leftMargin = x + w / 2;
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                ImageView frame = new ImageView(AbstractGameActivity.getActivity());
                frame.setImageBitmap(BitmapLoader.load(AbstractGameActivity.getActivity(), DrawableIds.frame1, w / 2, h, 0));
                // The frame image is added before the EditText with the same params, so the text
                // draws on top of it.
                panel.addView(frame, layoutParams);
                panel.addView(nameEditText, layoutParams);
                nameEditText.setHint(StringIds.enterName);
                nameEditText.setHintTextColor(Color.GRAY);
                nameEditText.setSingleLine();
                nameEditText.setTextColor(Color.WHITE);
                nameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                nameEditText.setPadding(0, 0, 0, 0);
                // The stored login is written before the watcher is attached, so filling it in
                // does not re-sanitize or re-store it; logins of two characters or fewer are not
                // shown, matching checkName's limit.
                String login = AbstractGameActivity.getLogin();
                if (login != null && login.length() > 2)
                    nameEditText.setText(login);
                nameEditText.addTextChangedListener(textWatcher);
                nameEditText.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Enter's key down triggers a register call, once per press. Returning
                        // false leaves the key to the field's default handling.
                        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
                            try {
                                AbstractGameActivity.getNetServices().register(ratesFrame);
                            } catch (Throwable t) {
                                AbstractGameActivity.getMyAnalitics().logError(t);
                            }
                        return false;
                    }
                });
            }
        }

        RatesButton ratesButton;
        public ScrollView scrollView;
        NameInput nameInput;

        /**
         * Header button of the rates panel, half the panel width (half of 0.9 x min(screen width,
         * height)) and centred in it. On a 1080x1920 screen: panel 972, width 486, height
         * 921/8=115, third value 115/8=14, left (972-486)/2=243.
         */
        class RatesButton extends MenuButton {
            public RatesButton() {
                super(new ButtonBounds((int) (Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) * 0.9f) / 2,
                        (int) (AbstractGameActivity.getScreenH() * 0.48f) / 8,
                        (int) (AbstractGameActivity.getScreenH() * 0.48f) / 8 / 8,
                        ((int) (Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) * 0.9f) -
                                ((int) (Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) * 0.9f) / 2)) / 2),
                        DrawableIds.button_1_fon, DrawableIds.button_1_decor, AbstractGameActivity.getActivity().getString(StringIds.gameRates),
                        null, Color.WHITE,
                        AbstractGameActivity.getActivity(), buttonsColor, buttonPressedColor);
            }

            @Override
            public void click() {
                // Flips the panel between bounds 0 and 1 and saves the choice; the first click
                // moves the panel from its start bounds 2 to (2+1)%2=1.
                RatesFrame.this.targetPositionId = (RatesFrame.this.targetPositionId + 1) % 2;
                Prefs.put("ratesTarget", AbstractGameActivity.getActivity(), RatesFrame.this.targetPositionId);
            }
        }


        @SuppressLint("RtlHardcoded")
        public RatesFrame() {
            super(new FrameLayout(AbstractGameActivity.getActivity()));
            // The three bounds differ only in the third value: 0.94, 0.5 and 1.0 of screen height.
            // Their left value centres a panel 0.9 x min(width, height) wide.
            positions = new ButtonBounds[3];
            positions[1] = new ButtonBounds((int) (Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) * 0.9f),
                    (int) (AbstractGameActivity.getScreenH() * 0.5f),
                    (int) (AbstractGameActivity.getScreenH() * 0.5),
                    (AbstractGameActivity.getScreenW() / 2) - ((int) (Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) * 0.9f) / 2));

            positions[0] = new ButtonBounds((int) (Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) * 0.9f),
                    (int) (AbstractGameActivity.getScreenH() * 0.5f),
                    (int) (AbstractGameActivity.getScreenH() * 0.94),
                    (AbstractGameActivity.getScreenW() / 2) - ((int) (Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) * 0.9f) / 2));

            positions[2] = new ButtonBounds((int) (Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) * 0.9f),
                    (int) (AbstractGameActivity.getScreenH() * 0.5f),
                    AbstractGameActivity.getScreenH(),
                    (AbstractGameActivity.getScreenW() / 2) - ((int) (Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) * 0.9f) / 2));
            // The panel starts at bounds 2, the entry the rates button never picks, until a click
            // or a saved "ratesTarget" replaces it.
            targetPositionId = 2;
            setPosition(positions[targetPositionId]);

            ImageView paper = new ImageView(AbstractGameActivity.getActivity());
            // The bitmap is decoded no larger than 512 px per side, and FIT_XY then stretches it
            // over the whole panel.
            paper.setImageBitmap(BitmapLoader.load(AbstractGameActivity.getActivity(), DrawableIds.rates_fon,
                    Math.min(512, positions[0].width), Math.min(512, positions[0].height), 0));
            paper.setScaleType(ImageView.ScaleType.FIT_XY);
            panel.addView(paper);

            ratesButton = new RatesButton();
            panel.addView(ratesButton.controlledView, ratesButton.viewParams);

            // Step size of one thirtieth of the panel height, passed to BaseFrame.
            stepLenght = positions[0].height / 30;
            // Border at 2% left and 28% top, sized 96% by 70% of the panel; the ScrollView below
            // sits 2% further inside it on each side, so the results stay within the border.
            FrameLayout.LayoutParams frame = new FrameLayout.LayoutParams((int) (positions[0].width * 0.96f), (int) (positions[0].height * 0.7f));
            frame.topMargin = (int) (positions[0].height * 0.28f);
            frame.leftMargin = (int) (positions[0].width * 0.02f);
            frame.gravity = Gravity.LEFT | Gravity.TOP;

            ImageView border = new ImageView(AbstractGameActivity.getActivity());
            border.setImageBitmap(BitmapLoader.load(AbstractGameActivity.getActivity(), DrawableIds.frame1,
                    Math.min(512, positions[0].width), Math.min(512, positions[0].height), 0));
            border.setScaleType(ImageView.ScaleType.FIT_XY);

            panel.addView(border, frame);
            FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams((int) (positions[0].width * 0.92f), (int) (positions[0].height * 0.64f));
            layout.topMargin = (int) (positions[0].height * 0.32f);
            layout.leftMargin = (int) (positions[0].width * 0.04f);
            layout.gravity = Gravity.LEFT | Gravity.TOP;
            scrollView = new ScrollView(AbstractGameActivity.getActivity());
            panel.addView(scrollView, layout);
            // Adds the panel to the activity's movable list; remove() takes it off again.
            AbstractGameActivity.getAllMovable().add(RatesFrame.this);
            // Built last because NameInput reads positions[0] and adds to panel; this also sets
            // the outer nameEditText.
            nameInput = new NameInput();
        }
    }

    /**
     * Order matters: settingsButton must exist before the VR button and the level picker, which
     * size themselves from it, and menuFrame must exist before anything is added to it.
     */
    public void createMenu() {
        Log.d("TMP", "menu");
        AbstractGameActivity.clearActiveStack();
        AbstractGameActivity.clearActiveStack();

        AbstractGameActivity.getActiveViewStack().add(this);
        menuFrame = new FrameLayout(AbstractGameActivity.getActivity());
        addStartButton();
        addCalibrationButton();
        addCenterPoint();
        // This overrides the enable done in addCalibrationButton, so the calibration button only
        // shows in VR mode.
        GameRenderer.CALIBRATION_BUTTON.enabled = AbstractGameActivity.VR_MODE;

        // Running out of memory here skips the rest of the block, so ratesFrame can stay null; the
        // null check after the block covers that case.
        try {
            addSettingsButton();
            addRatesFrame();
            addVrButton();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        AbstractGameActivity.getActivity().updateScoreAllLevels();
        AbstractGameActivity.getMyAnalitics().logEvent("menu");
        if (ratesFrame != null) {
            // Each row the net service adds to the results list restores the saved panel position
            // and closes the keyboard.
            ratesFrame.scrollView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    try {

                        ratesFrame.targetPositionId = Prefs.getInt("ratesTarget", AbstractGameActivity.getActivity());
                        hideKeyboard();
                    } catch (Throwable e) {
                        AbstractGameActivity.getMyAnalitics().logError(e);
                    }
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {

                }
            });
            // Asks the net service to fill the rates panel; the same call is made when Enter is
            // pressed in the name field.
            AbstractGameActivity.getNetServices().register(ratesFrame);
        }
        // While the renderer's meshes are still loading, the menu is hidden behind the loading
        // overlay until removeWait.
        if (!AbstractGameActivity.getGameView().gameRenderer.meshLoader.isLoaded())
            addWait();
        AbstractGameActivity.getActivity().frameForMenu.addView(menuFrame);
        // Added last; building the level scroller also calls createGame for currentLevel.
        addLevelSelect();
    }

    /**
     * Gives the panel the menu's frame after the panel's constructor has finished.
     */
    public void addRatesFrame() {
        ratesFrame = new RatesFrame();
        ratesFrame.menuFrame = this.menuFrame;
    }

    /**
     * The fast check avoids posting when an overlay already exists. The recheck under the lock
     * stops two posted runnables from each building an overlay, and removeWait uses the same lock.
     */
    public void addWait() {
        if (loading != null)
            return;
        AbstractGameActivity.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (MainMenu.this) {
                    try {
                        if (loading == null)
                            loading = new LoadingOverlay();
                    } catch (Throwable t) {
                        AbstractGameActivity.getMyAnalitics().logError(t);
                    }
                }
            }
        });
    }

    /**
     * Always built, so the VR toggle can add its frame later, but shown only outside VR mode.
     */
    public void addLevelSelect() {
        levelSelect = new LevelSelect();
        if (!AbstractGameActivity.VR_MODE)
            menuFrame.addView(levelSelect.frame);
    }

    /**
     * Does nothing until the name field exists, because it needs that field's window token.
     */
    public void hideKeyboard() {
        if (nameEditText != null) {
            InputMethodManager imm = (InputMethodManager) AbstractGameActivity.getActivity().getSystemService(AbstractGameActivity.getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        }
    }

    /**
     * Square button min(screen width, height)/6 on a side, at offset 0,0; each click builds a
     * fresh SettingsMenu and adds its frame to the menu.
     */
    public class SettingsButton extends MenuButton {
        public SettingsButton() {
            super(new ButtonBounds(Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) / 6,
                            Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) / 6,
                            0,
                            0),
                    DrawableIds.button_1_fon, DrawableIds.button_1_decor, null,
                    DrawableIds.settings, 0,
                    AbstractGameActivity.getActivity(), buttonsColor, buttonPressedColor);
        }

        @Override
        public void click() {
            SettingsMenu settingsMenu = createSettings();
            menuFrame.addView(settingsMenu.frame);
        }
    }

    /**
     * create() runs before the volume and about sections are added to the settings menu.
     */
    public SettingsMenu createSettings() {
        SettingsMenu settingsMenu = new SettingsMenu(MainMenu.this);
        settingsMenu.create();
        settingsMenu.addVolumeControl();
        settingsMenu.addAbout();
        return settingsMenu;
    }

    public void addStartButton() {
        startButton = new StartButton();
        menuFrame.addView(startButton.controlledView);
    }

    /**
     * Same size as the settings button, placed at the bottom centre of the screen. Its caption is
     * 5 minus the "VR_rlayed" count, so a stored 2 shows "3".
     */
    public class VrButton extends MenuButton {
        public VrButton() {
            super(new ButtonBounds(settingsButton.positions[0].width,
                            settingsButton.positions[0].height,
                            AbstractGameActivity.getScreenH() - settingsButton.positions[0].height,
                            AbstractGameActivity.getScreenW() / 2 - settingsButton.positions[0].width / 2),
                    DrawableIds.button_1_fon,
                    DrawableIds.button_1_decor, (5 - Prefs.getInt("VR_rlayed", AbstractGameActivity.getActivity())) + "",
                    DrawableIds.vr_icon, Color.argb(100, 255, 255, 255),
                    AbstractGameActivity.getActivity(), buttonsColor, buttonPressedColor);
        }

        @Override
        public void click() {
            // Flips the global VR flag and makes the calibration button, the level picker, the
            // settings button and the paint button follow it.
            AbstractGameActivity.VR_MODE = !AbstractGameActivity.VR_MODE;
            GameRenderer.CALIBRATION_BUTTON.enabled = AbstractGameActivity.VR_MODE;

            if (AbstractGameActivity.VR_MODE) {
                menuFrame.removeView(levelSelect.frame);
            } else {
                menuFrame.addView(levelSelect.frame);
            }
            settingsButton.setVisible(!AbstractGameActivity.VR_MODE);
            paintButton.setVisible(!AbstractGameActivity.VR_MODE);
            AbstractGameActivity.getMyAnalitics().logEvent("VR", AbstractGameActivity.VR_MODE ? "VR enabled" : "VR disabled");
        }
    }

    public void addVrButton() {
        vrButton = new VrButton();
        // Inserted at index 0 so it sits below every other child of the menu frame.
        menuFrame.addView(vrButton.controlledView, 0, vrButton.viewParams);
    }

    public void addSettingsButton() {
        settingsButton = new SettingsButton();
        menuFrame.addView(settingsButton.controlledView);
        // Hidden in VR mode, matching what the VR toggle does.
        settingsButton.setVisible(!AbstractGameActivity.VR_MODE);
    }

    /**
     * Takes the same lock as addWait's runnable; hide() clears loading later, on the UI thread.
     */
    public void removeWait() {
        synchronized (this) {
            if (loading != null)
                loading.hide();
        }
    }

    @Override
    public void remove() {
        // The renderer-drawn buttons are disabled and the rates panel and level picker dropped
        // from the movable list along with the views, so none stay active once the menu is gone.
        AbstractGameActivity.getActivity().frameForMenu.removeView(menuFrame);
        AbstractGameActivity.getActiveViewStack().remove(this);
        if (menuFrame != null)
            menuFrame.setOnTouchListener(null);
        GameRenderer.START_BUTTON.enabled = false;
        GameRenderer.CALIBRATION_BUTTON.enabled = false;
        GameRenderer.CENTER_POINT.enabled = false;
        AbstractGameActivity.getAllMovable().remove(ratesFrame);
        AbstractGameActivity.getAllMovable().remove(levelSelect);
        AbstractGameActivity.menuAbstract = null;
        if (loading != null)
            loading.hide();
    }

    /**
     * Height 0.14 of screen height, width three times that, top at 0.34, centred. On 1080x1920:
     * height 268, width 804, top 652, left (int)(1080-806.4)/2=136; the left value uses the
     * unrounded width.
     */
    class StartButton extends MenuButton {
        public StartButton() {
            super(new ButtonBounds((int) (AbstractGameActivity.getScreenH() * 0.14f) * 3,
                            (int) (AbstractGameActivity.getScreenH() * 0.14f),
                            (int) (AbstractGameActivity.getScreenH() * 0.34f),
                            (int) (AbstractGameActivity.getScreenW() - AbstractGameActivity.getScreenH() * 0.14f * 3) / 2),
                    DrawableIds.button_0_fon, DrawableIds.button_0_decor, AbstractGameActivity.getActivity().getString(StringIds.startButton),
                    null, Color.WHITE,
                    AbstractGameActivity.getActivity(), buttonsColor, buttonPressedColor);
        }

        @Override
        public void click() {
            startClick();
        }
    }

    /**
     * Full-screen layer, 0x99 black, shown over the main frame while the menu itself is invisible,
     * with a centred "loading" caption and spinner.
     */
    class LoadingOverlay {
        RelativeLayout overlayView;

        public LoadingOverlay() {
            if (loading != null) {
                Log.d("Loading", "skip");
                return;
            } else {
                Log.d("Loading", "add");
                menuFrame.setVisibility(View.INVISIBLE);
                overlayView = new RelativeLayout(AbstractGameActivity.getActivity());
                overlayView.setBackgroundColor(0x99000000);
                // Returning true consumes every touch, so nothing under the overlay reacts while
                // it is shown.
                overlayView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                AbstractGameActivity.getMainFrame().addView(overlayView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                LinearLayout dialog = new LinearLayout(AbstractGameActivity.getActivity());
                dialog.setGravity(Gravity.CENTER);
                dialog.setOrientation(LinearLayout.VERTICAL);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT);
                overlayView.addView(dialog, params);
                EmbossedLabel embossedLabel = new EmbossedLabel(AbstractGameActivity.getActivity());
                embossedLabel.setText(AbstractGameActivity.getActivity().getString(StringIds.loadingText));
                embossedLabel.setTextColor(Color.WHITE);
                embossedLabel.setGravity(Gravity.CENTER);
                dialog.addView(embossedLabel, AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH() / 10);
                ProgressBar progressBar = new ProgressBar(AbstractGameActivity.getActivity());
                dialog.addView(progressBar, AbstractGameActivity.getScreenH() / 10, AbstractGameActivity.getScreenH() / 10);
            }
        }

        /**
         * Runs on the UI thread. It clears loading so addWait can show the overlay again, and
         * makes the menu visible.
         */
        void hide() {
            AbstractGameActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Log.d("Loading", "remove");
                        AbstractGameActivity.getMainFrame().removeView(overlayView);
                        loading = null;
                        menuFrame.setVisibility(View.VISIBLE);
                    } catch (Throwable t) {
                        AbstractGameActivity.getMyAnalitics().logError(t);
                    }
                }
            });
        }
    }

    /**
     * Level picker frame sliding between two stored bounds: 1 shows the whole frame, 0 moves it up
     * by the scroller strip's height so only the level button row stays on screen.
     */
    public class LevelSelect extends BaseFrame {

        public class LevelButton extends MenuButton {
            public LevelButton(ButtonBounds position, int fon, int decor, String caption) {
                super(position, fon, decor, caption,
                        null, -1,
                        AbstractGameActivity.getActivity(), buttonsColor, buttonPressedColor);
            }

            @Override
            public void click() {
                // Flips between bounds 0 and 1 and saves the choice under "levelsTarget".
                LevelSelect.this.targetPositionId = (LevelSelect.this.targetPositionId + 1) % 2;
                Prefs.put("levelsTarget", AbstractGameActivity.getActivity(), LevelSelect.this.targetPositionId);
                onSelectionChanged();
            }
        }

        /**
         * Hook called after each toggle; it does nothing here.
         */
        public void onSelectionChanged() {

        }

        /**
         * Five cells wide. The row is a two-cell leading spacer, one label per level from 0 to
         * min(currentLevel, maximumLevel), then two cells, each a lock or a blank. The spacers let
         * scrollX / cellSize name the cell at the view's centre, and let the last label reach that
         * centre.
         */
        public class LevelScroller extends HorizontalScrollView {

            class LevelCell {
                View view;

                /**
                 * Registering in cells gives labels the same index as their level, with the lock
                 * cells after them, which updateFade relies on.
                 */
                public LevelCell() {
                    cells.add(this);
                }
            }

            class LevelLabel extends LevelCell {
                int level;

                /**
                 * Shows level+1. Other levels with a bonus count get a colour from progress =
                 * collected/count x 3: red is 256 x (3 - progress) and green is 256 x (progress -
                 * 2), each clamped to 0..255. So 1 of 3 collected gives pure red, 5 of 6 gives
                 * #ff808000, and all gives #ff00ff00.
                 */
                public LevelLabel(final int level) {
                    super();
                    this.level = level;
                    EmbossedLabel text = new EmbossedLabel(AbstractGameActivity.getActivity());
                    view = text;
                    text.setText((level + 1) + "");
                    int hintColor;
                    if (level != currentLevel) {
                        int bonusesCount = Prefs.getInt("bonusesCount_" + level, AbstractGameActivity.getActivity()),
                                collectedBonuses = Prefs.getInt("level_" + level, AbstractGameActivity.getActivity());
                        if (bonusesCount != 0) {
                            float progress = collectedBonuses * 1.0f / bonusesCount;
                            progress *= 3f;
                            String red = Integer.toHexString(Math.max(0, Math.min(255, (int) (256 * (3.0f - progress))))),
                                    green = Integer.toHexString(Math.min(255, Math.max(0, (int) (256 * (progress - 2.0f)))));
                            // toHexString gives one hex digit for values under 16, so the value is
                            // padded to the two digits the colour string needs.
                            if (red.length() < 2) red = "0" + red;
                            if (red.length() > 2) red = "ff";
                            if (green.length() < 2) green = "0" + green;
                            if (green.length() > 2) green = "ff";
                            String alpha = "ff";
                            hintColor = Color.parseColor("#" + alpha + red + green + "00");
                            Log.d("TMP", "#" + alpha + red + green + "00");
                        } else hintColor = Color.GREEN;
                    } else hintColor = Color.GREEN;
                    text.setTextColor(hintColor);
                    text.setGravity(Gravity.CENTER);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) cellSize, (int) cellSize);
                    text.setBackgroundResource(DrawableIds.levels_separator);
                    cellRow.addView(text, params);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Scrolls this label to the centre and creates its game directly,
                                // since a scroll that lands exactly may not pass through
                                // onOverScrolled.
                                scrollTo((int) (LevelLabel.this.level * cellSize), 0);
                                AbstractGameActivity.getActivity().createGame(LevelLabel.this.level);
                                updateFade();
                            } catch (Throwable t) {
                                AbstractGameActivity.getMyAnalitics().logError(t);
                            }
                        }
                    });
                }
            }

            class LockCell extends LevelCell {
                public LockCell() {
                    super();
                    FrameLayout lock = new FrameLayout(AbstractGameActivity.getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) cellSize, (int) cellSize);
                    cellRow.addView(lock, params);
                    ImageView imageView = new ImageView(AbstractGameActivity.getActivity());
                    // view is the image rather than its holder, so updateFade fades the lock
                    // picture.
                    view = imageView;
                    lock.addView(imageView);
                    imageView.setImageBitmap(BitmapLoader.load(AbstractGameActivity.getActivity(), DrawableIds.zamok, (int) cellSize, (int) cellSize, 0));
                }
            }

            private int scrollWidth;
            List<LevelCell> cells = new ArrayList<>();
            /**
             * A float so that scrollX / cellSize keeps its fraction for rounding and fading.
             */
            public float cellSize;
            private LinearLayout cellRow;

            /**
             * Adds itself to LevelSelect.frame, so frame must be set before the scroller is built.
             */
            @SuppressLint({"ClickableViewAccessibility", "RtlHardcoded"})
            LevelScroller(int scrollWidth, int cellSize, int x, int y) {
                super(AbstractGameActivity.getActivity());
                this.cellSize = cellSize;
                this.scrollWidth = scrollWidth;
                LevelSelect.this.frame.addView(this);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(this.scrollWidth,
                        cellSize);
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                layoutParams.leftMargin = x;
                layoutParams.topMargin = y;
                super.setLayoutParams(layoutParams);
                cellRow = new LinearLayout(AbstractGameActivity.getActivity());
                addView(cellRow, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
                // Leading spacer cell
                TextView spacer = new TextView(AbstractGameActivity.getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2 * cellSize,
                        cellSize);
                cellRow.addView(spacer, params);
                // Show 0...level cells
                for (int i = 0; i <= Math.min(currentLevel, maximumLevel); i++) {
                    new LevelLabel(i);
                }
                // Lock cells
                for (int i = 0; i < 2; i++) {
                    if (currentLevel + i < maximumLevel)
                        new LockCell();
                    else {
                        spacer = new TextView(AbstractGameActivity.getActivity());
                        params = new LinearLayout.LayoutParams(cellSize,
                                cellSize);
                        cellRow.addView(spacer, params);
                    }
                }
                AbstractGameActivity.getActivity().createGame(currentLevel);
                // Scroll to the current level and set initial fade values
                final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {

                        try {
                            if (Build.VERSION.SDK_INT < 16) {
                                getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            } else {
                                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            scrollTo(currentLevel * cellSize, 0);
                            updateFade();
                        } catch (Throwable t) {
                            AbstractGameActivity.getMyAnalitics().logError(t);
                        }
                    }
                };
                getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }


            @SuppressLint("NewApi")
            private void updateFade() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    for (int i = 0; i < cells.size(); i++) {
                        float ratio = Math.abs((getScrollX() * 1.0f / cellSize) - (i));
                        cells.get(i).view.setAlpha(1 - Math.max(0, ratio / 3f));
                    }
                }
            }

            @Override
            public void onOverScrolled(int scrollX, int scrollY, boolean clampedX,
                                       boolean clampedY) {
                super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
                updateFade();
                // On every scroll step the cell under the center, scrollX / cellSize rounded to the
                // nearest cell, is passed to createGame.
                int cell = Math.round(scrollX / cellSize);
                AbstractGameActivity.getActivity().createGame(cell);
            }
        }

        public LevelScroller scroller;
        public LevelButton levelButton;
        public FrameLayout frame;

        /**
         * A square settings button makes the first term 0.9 of its side. Portrait 1080x1920 with
         * side 180 gives cellSize min(162, 196)=162, width 891, strip 194, frameHeight 374, top
         * 180+(360-374)/2=173, left 94.
         */
        public LevelSelect() {
            super(new FrameLayout(AbstractGameActivity.getActivity()));
            frame = controlledView;
            int availableWidth;
            if (AbstractGameActivity.getScreenH() > AbstractGameActivity.getScreenW()) {
                availableWidth = AbstractGameActivity.getScreenW();
            } else {
                // In landscape, four settings-button widths are reserved and only the rest is
                // given to the scroller.
                availableWidth = AbstractGameActivity.getScreenW() - settingsButton.positions[0].width * 4;
            }
            int doubleSettingsWidth = settingsButton.positions[0].width * 2;
            int settingsHeight = settingsButton.positions[0].height;
            int cellSize = (int) Math.min((doubleSettingsWidth - settingsHeight) * 0.9f,
                    availableWidth / 5.5f);
            int width = (int) (5.5f * cellSize), height = (int) (1.2f * cellSize);
            int buttonWidth = settingsButton.positions[0].width * 2;
            int frameHeight = settingsHeight + height;
            // Vertical margin
            int marginV;
            if (AbstractGameActivity.getScreenH() > AbstractGameActivity.getScreenW())
                marginV = settingsButton.positions[0].height + (doubleSettingsWidth - frameHeight) / 2;
            else marginV = (doubleSettingsWidth - frameHeight) / 2;
            // Horizontal margin
            int marginH = (AbstractGameActivity.getScreenW() - width) / 2;

            positions = new ButtonBounds[2];
            positions[1] = new ButtonBounds(width,
                    frameHeight,
                    marginV,
                    marginH);
            positions[0] = new ButtonBounds(width,
                    frameHeight,
                    -height,
                    marginH);
            stepLenght = frameHeight / 30;
            // Restores the saved slide position; it is an index into the two positions.
            targetPositionId = Prefs.getInt("levelsTarget", AbstractGameActivity.getActivity());
            setPosition(positions[targetPositionId]);
            ImageView image = new ImageView(AbstractGameActivity.getActivity());
            // Decoded at no more than 500x100, then stretched over the scroller strip only.
            image.setImageBitmap(BitmapLoader.load(AbstractGameActivity.getActivity(), DrawableIds.frame2, Math.min(width, 500), Math.min(frameHeight, 100), 0));
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            frame.addView(image, width, height);
            try {
                // Strip 5 cells wide, inset a quarter cell from the left and a tenth of a cell
                // from the top; with 162 that is 810 wide at 40,16 inside 891.
                scroller = new LevelScroller(cellSize * 5,
                        cellSize,
                        (int) (cellSize * 0.25f),
                        cellSize / 10);
                // Sits directly below the strip (top = height), two settings widths wide and
                // centred.
                levelButton = new LevelButton(new ButtonBounds(buttonWidth,
                        settingsHeight,
                        height,
                        (width - buttonWidth) / 2),
                        DrawableIds.button_1_fon,
                        DrawableIds.button_1_decor, AbstractGameActivity.getActivity().getString(StringIds.level));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            frame.addView(levelButton.controlledView, levelButton.viewParams);
            // Adds the frame to the movable list; remove() takes it off again.
            AbstractGameActivity.getAllMovable().add(this);
        }
    }

}
