/*
 * A frame with a horizontally scrolling row at the top and a content frame below, sized from the
 * shorter screen side. Constructing it clears the active view stack, attaches the frame to the
 * main frame and pushes itself onto the stack. Its remove, reached by Back or CloseButton,
 * detaches and empties the views, pops the frame and shows the menu again. BottomFrame is offset
 * below the row only if upFrame is already set when it is constructed.
 */
package app.menu;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import app.game.AbstractGameActivity.ViewStackItem;
import app.res.DrawableIds;
import app.res.StringIds;

import static app.game.AbstractGameActivity.clearActiveStack;
import static app.game.AbstractGameActivity.getActiveViewStack;
import static app.game.AbstractGameActivity.getActivity;
import static app.game.AbstractGameActivity.getMainFrame;
import static app.game.AbstractGameActivity.getMyAnalitics;
import static app.game.AbstractGameActivity.getScreenH;
import static app.game.AbstractGameActivity.getScreenW;

public class PaintChoiceFrame extends BaseFrame implements ViewStackItem {


    /**
     * The content is a column as wide as the shorter screen side, centered horizontally. On a
     * 1280×720 screen it is 720 wide with a left offset of 280.
     */
    public int paintsAndChoiceW = Math.min(getScreenW(), getScreenH()),
            paintsAndChoiceLeft = getScreenW() / 2 - paintsAndChoiceW / 2;

    public TopFrame upFrame;
    public BottomFrame downFrame;

    public class TopFrame {
        public LinearLayout row;
        /**
         * The row is a fifth of the width, so 144 px tall for 720.
         */
        public int width = paintsAndChoiceW, height = width / 5;
        HorizontalScrollView scroller = new HorizontalScrollView(getActivity());

        public TopFrame() {
            LayoutParams horLayoutParams = new LayoutParams(width, height);
            horLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            horLayoutParams.topMargin = 0;
            row = new LinearLayout(getActivity());
            // The row wraps its content in width, so the scroller scrolls once the children are
            // wider than the frame.
            scroller.addView(row, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            controlledView.addView(scroller, horLayoutParams);
        }
    }

    public class BottomFrame {
        public FrameLayout frame = new FrameLayout(getActivity());

        public BottomFrame() {
            LayoutParams verLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            verLayoutParams.gravity = Gravity.TOP;
            if (upFrame != null) verLayoutParams.topMargin = upFrame.height;
            controlledView.addView(frame, verLayoutParams);
        }
    }


    public class CloseButton extends MenuButton {

        public CloseButton() {
            // Sized from the column width: a quarter wide and a fifth tall, so 180×144 for 720.
            super(new ButtonBounds(paintsAndChoiceW / 4, paintsAndChoiceW / 5, 0, 0),
                    DrawableIds.button_1_fon, DrawableIds.button_1_decor, getActivity().getString(StringIds.Close),
                    null, -1, getActivity(), MainMenu.buttonsColor, MainMenu.buttonPressedColor);

        }

        @Override
        public void click() {
            PaintChoiceFrame.this.remove();
        }
    }


    public PaintChoiceFrame() {
        super(new FrameLayout(getActivity()));
        clearActiveStack();
        getMainFrame().addView(controlledView, viewParams);
        getActiveViewStack().add(this);
    }


    @Override
    public void backPressed() {
        remove();
    }

    @Override
    public void remove() {
        try {
            // The parent is null if the frame is already detached. Any detaching failure is
            // reported, and the stack pop and showMenu still run.
            FrameLayout parent = (FrameLayout) controlledView.getParent();
            if (parent != null) parent.removeView(controlledView);
            controlledView.removeAllViews();
        } catch (Throwable t) {
            getMyAnalitics().reportException(t);
        }
        getActiveViewStack().remove(this);
        getActivity().showMenu();
    }
}
