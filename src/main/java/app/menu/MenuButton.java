/*
 * Each button owns a FrameLayout whose image and text layers are stacked in the order they are
 * added: background, decor, optional icon, optional caption. Each later layer is drawn over the
 * earlier ones. Its positions hold only the given bounds, so step keeps it where it was placed.
 * The touch listener only swaps the background tint, while a separate click listener turns a tap
 * into click(), which subclasses override.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.BitmapLoader;

/**
 * A button of stacked images: a background tinted by buttonColor, a decor frame over it, and an
 * optional icon and caption. While held it shows pressedColor; a tap calls click().
 */
public class MenuButton extends BaseFrame {
    public ImageView fon;
    public int buttonColor;
    public int buttonResId;
    int pressedColor;

    @SuppressLint("ClickableViewAccessibility")
    public MenuButton(ButtonBounds bounds, int fonId, int decorId, String caption, Integer iconId, int captionColor,
                      Context context, int buttonColor, int pressedColor) {
        super(new FrameLayout(context));
        this.buttonColor = buttonColor;
        this.pressedColor = pressedColor;
        // A single entry, matching the default targetPositionId of 0.
        positions = new ButtonBounds[]{bounds};
        setPosition(bounds);

        fon = addImage(context, fonId, bounds);
        // MULTIPLY tints the image by the colour: white pixels take the colour fully, and black
        // stays black.
        fon.setColorFilter(buttonColor, PorterDuff.Mode.MULTIPLY);
        addImage(context, decorId, bounds);
        if (iconId != null) {
            // Stays 0 when there is no icon.
            buttonResId = iconId;
            addImage(context, iconId, bounds);
        }
        if (caption != null) {
            ShadowLabel label = new ShadowLabel(context);
            label.setText(caption);
            label.setTextColor(captionColor);
            label.setGravity(Gravity.CENTER);
            // The caption is 35% of the button's height. A 100 px tall button gets 35 px text.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, bounds.height * 0.35f);
            controlledView.addView(label, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }

        controlledView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN)
                    fon.setColorFilter(MenuButton.this.pressedColor, PorterDuff.Mode.MULTIPLY);
                else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                    fon.setColorFilter(MenuButton.this.buttonColor, PorterDuff.Mode.MULTIPLY);
                // Not consumed, so the view's own click handling turns a tap into click().
                return false;
            }
        });
        controlledView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click();
            }
        });
    }

    private ImageView addImage(Context context, int resId, ButtonBounds bounds) {
        ImageView image = new ImageView(context);
        // Each layer is loaded for the button's own width and height and stretched with FIT_XY to
        // fill it.
        image.setImageBitmap(BitmapLoader.load(context, resId, bounds.width, bounds.height, 0));
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        controlledView.addView(image, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        return image;
    }

    public void click() {
    }

    public void setVisible(boolean visible) {
        // GONE also frees the button's layout space, unlike INVISIBLE.
        controlledView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
