/*
 * Adds a control-type picker to the settings screen. ControlSelection builds a frame with a label
 * column on the left and one row per ControlType, each with an on/off icon and a name. A touch on
 * the frame is mapped from its y to a row. That row's type goes into MainActivity.controlType and
 * the "controlType" pref, which MainActivity.onCreate reads back, and every row's icon is
 * refreshed.
 */
package velravan.alexey.pony3d;

import app.game.AbstractGameActivity;
import app.menu.MainMenu;
import app.menu.SettingsMenu;
import app.menu.ShadowLabel;
import app.util.BitmapLoader;
import app.util.Prefs;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;

class MySettings extends SettingsMenu {

    MySettings(MainMenu mainMenu) {super(mainMenu);}

    void addControlSelection(){
        new ControlSelection();
    }

class ControlSelection{

    ArrayList<EachSelection> lines=new ArrayList<>();

    /**
     * Each row is one eighth of the settings height h; the on and off icons are loaded at that
     * size.
     */
    int eachH = h/8;
    Bitmap selected=BitmapLoader.load(AbstractGameActivity.getActivity(), R.drawable.on, eachH,eachH,0);
    Bitmap unSelected=BitmapLoader.load(AbstractGameActivity.getActivity(), R.drawable.off, eachH,eachH,0);
    FrameLayout controlSelectionFrame;

    public ControlSelection() {
        controlSelectionFrame = new FrameLayout(AbstractGameActivity.getActivity());
        controlSelectionFrame.setBackgroundResource(R.drawable.strings_fon);

        // The order of this list sets the rows: 0 buttonsAndSwipes, 1 swipes, 2 buttons. Touch y
        // is mapped through it.
        lines.add(new EachSelection(AbstractGameActivity.ControlType.buttonsAndSwipes));
        lines.add(new EachSelection(AbstractGameActivity.ControlType.swipes));
        lines.add(new EachSelection(AbstractGameActivity.ControlType.buttons));

        ShadowLabel controlLabel=new ShadowLabel(AbstractGameActivity.getActivity());
        controlLabel.setText(R.string.controlType);
        controlLabel.setTextColor(Color.WHITE);
        controlLabel.setGravity(Gravity.CENTER);
        controlLabel.setPadding(0, 3, 0, 3);
        // Added after the rows exist, so the label spans the left third of the width and the
        // height of all three rows.
        controlSelectionFrame.addView(controlLabel, w/3, eachH*lines.size());
        linearLayout.addView(controlSelectionFrame);

        for (EachSelection eachSelection :lines){
            eachSelection.setSelected(MainActivity.controlType);
        }

        controlSelectionFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent event) {
                try{
                    // Row = y / eachH. With eachH=60, y=130 gives row 2 (buttons). A touch below
                    // the last row gives an index beyond the list; the exception is caught and
                    // logged, and the selection is unchanged.
                    int clicked= (int) (event.getY()/eachH);
                    MainActivity.controlType= lines.get(clicked).controlType;
                    Prefs.put("controlType", AbstractGameActivity.getActivity(), MainActivity.controlType.name());
                    for (EachSelection eachSelection :lines){
                        eachSelection.setSelected(MainActivity.controlType);
                    }
                    AbstractGameActivity.getMyAnalitics().logEvent(TAG,"control="+ MainActivity.controlType.name());
                }catch (Throwable e){
                    AbstractGameActivity.getMyAnalitics().logException(e);
                }
                // Returning false means the frame normally gets only the down event of each
                // gesture.
                return false;
            }
        });

    }

    class EachSelection{

        ImageView imageView;
        AbstractGameActivity.ControlType controlType;

        public EachSelection(AbstractGameActivity.ControlType controlType) {
            this.controlType=controlType;

            imageView = new ImageView(AbstractGameActivity.getActivity());
            imageView.setImageBitmap(unSelected);
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(eachH, eachH);
            imageParams.gravity = Gravity.LEFT | Gravity.TOP;
            imageParams.leftMargin = w/3;
            // lines.size() is read before this row is added to the list, so rows get top margins
            // 0, eachH and 2*eachH in creation order.
            imageParams.topMargin = eachH * lines.size();

            controlSelectionFrame.addView(imageView, imageParams);


            ShadowLabel typeLabel=new ShadowLabel(AbstractGameActivity.getActivity());
            String strResource = null;
            switch (controlType){
                case buttons:
                    strResource=AbstractGameActivity.getActivity().getString(R.string.butons);
                    break;
                case swipes:
                    strResource=AbstractGameActivity.getActivity().getString(R.string.swipes);
                    break;
                case buttonsAndSwipes:
                    strResource=AbstractGameActivity.getActivity().getString(R.string.butonsAndSwipes);
                    break;
            }
            typeLabel.setText(strResource);
            typeLabel.setTextColor(Color.WHITE);
            typeLabel.setGravity(Gravity.CENTER);
            typeLabel.setPadding(0, 3, 0, 3);
            // The name takes 70% of two thirds of w, minus the icon, aligned right. For w=900 and
            // eachH=60 that is 900*2/3=600, times 0.7 is 420, minus 60 gives 360.
            FrameLayout.LayoutParams controlButtonsLParams = new FrameLayout.LayoutParams((int) ((w * 2/3*0.7)-eachH), eachH);
            controlButtonsLParams.gravity = Gravity.RIGHT | Gravity.TOP;
            controlButtonsLParams.topMargin = eachH * (lines.size());
            controlSelectionFrame.addView(typeLabel, controlButtonsLParams);

        }

        void setSelected(AbstractGameActivity.ControlType controlType){
            // Only the row whose type equals the current control type shows the on icon.
            imageView.setImageBitmap(controlType==this.controlType ?selected:unSelected);
        }

    }

}

}
