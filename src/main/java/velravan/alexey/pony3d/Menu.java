/*
 * Main menu for this game. It swaps the standard settings button for a settings button plus a
 * paint button, leaves out the VR and wait elements, and builds MySettings. In createMenu it also
 * refreshes the score text with the total across all levels, so the menu shows overall progress
 * rather than the last level's "collected/total".
 */
package velravan.alexey.pony3d;

import app.game.AbstractGameActivity;
import app.menu.ButtonBounds;
import app.menu.MainMenu;
import app.menu.MenuButton;
import app.menu.SettingsMenu;

import android.util.Log;

public class Menu extends MainMenu {

    Menu() {
        super();
    }

    @Override
    public void startClick() {
        super.startClick();
    }

    @Override
    public void addSettingsButton() {
        // Builds the SettingsButton nested type through Menu, then adds its frame to the menu, with
        // the paint button beside it.
        settingsButton=new Menu.SettingsButton();
        menuFrame.addView(settingsButton.controlledView);
        paintButton=new Menu.PaintButton();
        menuFrame.addView(paintButton.controlledView);
    }

    @Override
    public void addVrButton(){}

    @Override
    public void addWait(){}

    @Override
    public SettingsMenu createSettings() {
        // create() runs first, then the volume, control-type and about sections are added in that
        // order. ControlSelection in MySettings adds its frame to the settings linearLayout.
        MySettings mySettings = new MySettings(this);
        mySettings.create();
        mySettings.addVolumeControl();
        mySettings.addControlSelection();
        mySettings.addAbout();
        return mySettings;
    }

    @Override
    public void createMenu(){
        super.createMenu();

        AbstractGameActivity.getActivity().updateScoreAllLevels();
    }

    @Override
    public void remove() {
        super.remove();
    }

    public class PaintButton extends MenuButton {

        public PaintButton() {
            // Every size comes from one sixth of the shorter screen side: on a 1080-pixel side
            // that gives 180, 180, 0, 180.
            super(
                    new ButtonBounds(Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) / 6,
                            Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) / 6,
                            0,
                            Math.min(AbstractGameActivity.getScreenW(), AbstractGameActivity.getScreenH()) / 6),

                    R.drawable.button_1_fon,
                    R.drawable.button_1_decor,

                    null,
                    R.drawable.paint_button,
                    0,

                    AbstractGameActivity.getActivity(),

                    buttonsColor,
                    buttonPressedColor
            );

        }

        @Override
        public void click() {
            // Opens the paint view, then logs the active view stack's size.
            new PaintActiveView();
            Log.e("TMP","AVS="+AbstractGameActivity.getActiveViewStack().size());
        }
    }

}
