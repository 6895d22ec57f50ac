/*
 * Builds a color-choosing panel: a square gradient bitmap (palitra) at the right and a scrolling
 * column of ColorButtons at the left. Clicking a button makes it buttonSelected. The click
 * restores that button's saved relative position, or its default, samples the pixel there into
 * selectedColor, moves the krestik marker and writes the color into the button's rgb array.
 * Touching the palitra does the same for the touched pixel and also saves the relative position
 * and color in Prefs. A button must be clicked before the palitra is touched, because the touch
 * path writes through buttonSelected.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.game.AbstractGameActivity;
import app.res.DrawableIds;
import app.util.BitmapLoader;
import app.util.Prefs;

public class ColorPicker {

    /**
     * ARGB pixel most recently sampled from the palitra bitmap by getColor.
     */
    public int selectedColor;
    /**
     * Tint multiplied onto the selected button's background in click; every other button gets
     * MainMenu.buttonsColor.
     */
    public int selectedButtonColor = Color.RED;
    /**
     * palitraW equals h, so the palitra is square. buttonsW is the leftover width w - h capped at
     * h, and buttonsH is h / 3.
     */
    public int w, h, palitraW, buttonsW, buttonsH;

    public LinearLayout linearLayout;
    ImageView palitra;
    Bitmap palitraBitmap;
    ImageView krestik;
    public ColorButton buttonSelected;
    Canvas gradientCanvas;
    public FrameLayout paintFrame;

    private int krestikSize;//  ширина Х размер квадратика выбора цвета


    /**
     * Each ColorButton adds itself here in its constructor. A button's list index is part of its
     * preference keys, so buttons must be added in the same order on every run for saved positions
     * to be found again.
     */
    public ArrayList<ColorButton> buttons = new ArrayList<ColorButton>();

    public ColorPicker(int w, int h) {
        this.w = w; this.h = h;
        paintFrame = new FrameLayout(AbstractGameActivity.getActivity());
        ViewGroup.LayoutParams myParams = new ViewGroup.LayoutParams(w, h);
        paintFrame.setLayoutParams(myParams);

        // For example, w=800 and h=300 give palitraW 300, a button area 500 wide, buttonsW
        // min(500, 300) = 300 and buttonsH 100.
        palitraW = h;
        createPalitra();
        buttonsW = w - palitraW;
        buttonsW = Math.min(buttonsW, h);
        // The scroll area gets the full leftover width, not the capped buttonsW.
        createButtonList(w - palitraW, h);
        enableTouchControl();
        // buttonsH is set only here, and addButton and ColorButton read it, so buttons can only be
        // added after construction.
        buttonsH = h / 3;
    }

    /**
     * Buttons go into a vertical LinearLayout inside a ScrollView sized w by h, so the column
     * scrolls once it is taller than h.
     */
    private void createButtonList(int w, int h) {
        ScrollView scrollView = new ScrollView(AbstractGameActivity.getActivity());
        paintFrame.addView(scrollView, w, h);
        linearLayout = new LinearLayout(AbstractGameActivity.getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(linearLayout);
    }

    @SuppressLint("RtlHardcoded")
    private void createPalitra() {
        FrameLayout palitraFrame = new FrameLayout(AbstractGameActivity.getActivity());
        LayoutParams params = new LayoutParams(palitraW, h);
        // Right gravity pins the palitra to the right edge, leaving the button column at the left.
        params.gravity = Gravity.RIGHT;
        paintFrame.addView(palitraFrame, params);
        palitra = new ImageView(AbstractGameActivity.getActivity());
        Bitmap bmp = BitmapLoader.createBitmap(palitraW, h, Bitmap.Config.ARGB_8888);
        gradientCanvas = new Canvas(bmp);
        palitraBitmap = bmp;
        // The shader restarts at x=0 and MIRROR tiling reverses every other band, which is why the
        // odd bands list their colors reversed. With palitraW 300, the bands of 50 px run
        // red→magenta, magenta→blue, blue→cyan, cyan→green, green→yellow and yellow→red, forming
        // one continuous hue strip.
        drawGradient(0, palitraW / 6, true, Color.RED, Color.MAGENTA);
        drawGradient(palitraW / 6, palitraW * 2 / 6, true, Color.BLUE, Color.MAGENTA);
        drawGradient(palitraW * 2 / 6, palitraW * 3 / 6, true, Color.BLUE, Color.CYAN);
        drawGradient(palitraW * 3 / 6, palitraW * 4 / 6, true, Color.GREEN, Color.CYAN);
        drawGradient(palitraW * 4 / 6, palitraW * 5 / 6, true, Color.GREEN, Color.YELLOW);
        drawGradient(palitraW * 5 / 6, palitraW * 6 / 6, true, Color.RED, Color.YELLOW);
        // The same mirroring applies vertically: white fades out over the top half, and black
        // fades in over the bottom half toward the bottom edge, leaving pure hues along the middle
        // row.
        drawGradient(0, h / 2, false, Color.WHITE, Color.TRANSPARENT);
        drawGradient(h / 2, h, false, Color.BLACK, Color.TRANSPARENT);
        palitra.setImageBitmap(bmp);
        palitraFrame.addView(palitra, palitraW, h);
        palitra.invalidate();
        krestik = new ImageView(AbstractGameActivity.getActivity());
        krestikSize = Math.min(palitraW, h) / 5;
        krestik.setImageBitmap(BitmapLoader.loadBitmap(AbstractGameActivity.getActivity(), DrawableIds.krestik, krestikSize, krestikSize, 0));
        palitraFrame.addView(krestik, krestikSize, krestikSize);
    }

    private void drawGradient(int from, int to, boolean horizontal, int fromColor, int toColor) {
        int partX = horizontal ? from : 0,
                partY = horizontal ? 0 : from,
                toX = horizontal ? to : palitraW,
                toY = horizontal ? h : to;
        // The gradient spans only the band's length but starts at the canvas origin, while the
        // rectangle is drawn at the band's offset. Mirroring then sets each band's direction.
        Shader shader = new LinearGradient(0, 0,
                horizontal ? toX - partX : 0, horizontal ? 0 : toY - partY,
                new int[]{fromColor,
                        toColor}, null,
                Shader.TileMode.MIRROR);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setShader(shader);
        gradientCanvas.drawRect(partX, partY, toX, toY, paint);
        Log.d("drawGradient", "x0, y0, x1, y1," + partX + "," + partY + "," + toX + "," + toY);

    }


    @SuppressLint("ClickableViewAccessibility")
    private void enableTouchControl() {
        palitra.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    // During a drag, touch coordinates can fall outside the view. Clamping to
                    // 0..width-1 and 0..height-1 keeps getPixel within the bitmap, which matches
                    // the view's palitraW by h size.
                    int x = (int) event.getX(), y = (int) event.getY();
                    if (x < 0) x = 0;
                    if (x >= palitra.getWidth()) x = palitra.getWidth() - 1;

                    if (y < 0) y = 0;
                    if (y >= palitra.getHeight()) y = palitra.getHeight() - 1;

                    // getColor must run first, because setKrestikPosition copies selectedColor
                    // into the button's rgb and saveSelection stores it.
                    getColor(x, y);
                    setKrestikPosition(x, y);
                    saveSelection(x, y);
                    Log.d("color","selected color x=" + x * 1.0f / palitraW + "   y=" + y*1.0f / h +"  color=" + selectedColor);
                    return true;
                } catch (Throwable t) {
                    AbstractGameActivity.getMyAnalitics().reportException(t);
                    return true;
                }
            }

            private void saveSelection(int x, int y) {
                // Position is stored as fractions of palitraW and h, under the button key plus its
                // list index and _x or _y (key "a" at index 2 gives "a2_x"). The color itself goes
                // under the bare key.
                Prefs.saveFloat(buttonSelected.key + buttons.indexOf(buttonSelected) + "_x", palitra.getContext(), x * 1.0f / palitraW);
                Prefs.saveFloat(buttonSelected.key + buttons.indexOf(buttonSelected) + "_y", palitra.getContext(), y * 1.0f / h);
                Prefs.saveInt(buttonSelected.key, palitra.getContext(), selectedColor);
            }
        });
    }


    public void addButton(float[] rgb, int resId, float[] defaultPosition) {
        ColorButton button = new ColorButton(rgb, resId, defaultPosition);
        // This variant uses buttonsW, capped at h, while the text variant uses the full w -
        // palitraW.
        linearLayout.addView(button.controlledView, buttonsW, buttonsH);
    }

    public void addButton(float[] rgb, String text, float[] defaultPosition) {
        ColorButton button = new ColorButton(rgb, text, defaultPosition);
        linearLayout.addView(button.controlledView, w - palitraW, buttonsH);
    }


    /**
     * Reads the canvas's private mBitmap field by reflection and registers the bitmap with
     * BitmapLoader. On any failure it logs the error and returns null.
     */
    private Bitmap getBitmap(Canvas canvas) {
        Bitmap bitmap = null;

        try {

            Field field = Canvas.class.getDeclaredField("mBitmap");
            field.setAccessible(true);
            bitmap = (Bitmap) field.get(canvas);

            BitmapLoader.registerBitmap(bitmap);
            return bitmap;

        } catch (Throwable e) {
            Log.e("getBitmap", e.toString());
        }
        return null;
    }


    /**
     * Samples the palette's own bitmap, kept by createPalitra; the canvas is read only when it is
     * missing. While it stays null, every touch retries and selectedColor keeps its previous value.
     */
    private void getColor(int x, int y) {
        //создаю битмап на основе палитры, если его нет
        if (palitraBitmap == null) palitraBitmap = getBitmap(gradientCanvas);

        if (palitraBitmap != null) selectedColor = palitraBitmap.getPixel(x, y);
    }


    @SuppressLint("RtlHardcoded")
    public void setKrestikPosition(int x, int y) {
        LayoutParams params = (LayoutParams) krestik.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.leftMargin = x - krestikSize / 2;
        params.topMargin = y - krestikSize / 2;
        krestik.setLayoutParams(params);
        // Channels 0..255 are divided by 256, so the values stay below 1. The array is the one
        // passed to addButton, stored without copying, so the caller's array is updated in place.
        buttonSelected.rgb[0] = Color.red(selectedColor) / 256.0f;
        buttonSelected.rgb[1] = Color.green(selectedColor) / 256.0f;
        buttonSelected.rgb[2] = Color.blue(selectedColor) / 256.0f;
    }

    /**
     * Ties a preference key, a default relative palitra position and an rgb array that selection
     * writes into.
     */
    public class ColorButton extends MenuButton {
        public float[] rgb;
        String key;
        float defaultPosition[];


        public ColorButton(float[] rgb, int resId, float[] defaultPosition) {
            super(new ButtonBounds(buttonsW, buttonsH, 0, 0),
                    DrawableIds.button_1_fon, DrawableIds.button_1_decor, null, resId, -1, AbstractGameActivity.getActivity(),
                    MainMenu.buttonsColor, MainMenu.buttonPressedColor);
            this.defaultPosition = defaultPosition;
            this.rgb = rgb;
            this.buttonResId = resId;
            // The key is the resource entry name of resId; the text variant uses the text itself.
            this.key = AbstractGameActivity.getActivity().getResources().getResourceEntryName(resId);
            buttons.add(this);
        }

        public ColorButton(float[] rgb, String text, float[] defaultPosition) {
            super(new ButtonBounds(buttonsW, buttonsH, 0, 0),
                    DrawableIds.button_1_fon, DrawableIds.button_1_decor, text, null, -1,
                    AbstractGameActivity.getActivity(), MainMenu.buttonsColor, MainMenu.buttonPressedColor);
            this.defaultPosition = defaultPosition;
            this.rgb = rgb;
            this.key = text;
            buttons.add(this);
        }

        @Override
        public void click() {
            buttonSelected = this;

            float[] position = new float[]{Prefs.loadFloat(buttonSelected.key + buttons.indexOf(buttonSelected) + "_x", AbstractGameActivity.getActivity()),
                    Prefs.loadFloat(buttonSelected.key + buttons.indexOf(buttonSelected) + "_y", AbstractGameActivity.getActivity())};
            // When both stored fractions are 0, defaultPosition is used instead.
            if (position[0] == 0 && position[1] == 0) position = defaultPosition;
            // Fractions are scaled back to pixels, so {0.5, 0.25} with palitraW = h = 300 samples
            // (150, 75). The same getColor-then-marker order applies as in the touch path.
            getColor((int) (palitraW * position[0]), (int) (h * position[1]));
            setKrestikPosition((int) (palitraW * position[0]), (int) (h * position[1]));
            // Recolors every button so only the selected one carries selectedButtonColor.
            for (MenuButton b : buttons) {
                b.buttonColor = b == buttonSelected ? selectedButtonColor : MainMenu.buttonsColor;
                b.fon.setColorFilter(b.buttonColor, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

}
