/*
 * Draws a label's text twice on API 11 and later. The first pass draws a gray, blurred copy as a
 * shadow, and the second draws the text normally on top of it. Older versions get only
 * ShadowLabel's own drawing.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.os.Build;
import android.view.View;

public class BlurredLabel extends ShadowLabel {

    @SuppressLint("NewApi")
    public BlurredLabel(Context context) {
        super(context);

        // setLayerType exists only from API 11 on. Below that the flag stays false, so onDraw
        // skips the shadow pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            layerEnabled = true;

        // mask filters need software rendering
        if (layerEnabled)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    private boolean layerEnabled;

    private EmbossMaskFilter embossFilter = new EmbossMaskFilter(new float[]{0.5f, 0.8f, 1f}, 0.8f, 3, 1f);
    private BlurMaskFilter blurFilter = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);

    @Override
    protected void onDraw(Canvas canvas) {
        if (layerEnabled) {
            // draw a blurred gray copy of the text underneath as a shadow
            int textColor = getPaint().getColor();

            // Both passes share one paint. The color and mask filter are swapped in for the shadow
            // and reset afterwards; without the reset, the second pass would also draw gray and
            // blurred.
            getPaint().setColor(Color.GRAY);
            getPaint().setMaskFilter(blurFilter);
            super.onDraw(canvas);
            getPaint().setColor(textColor);
            getPaint().setMaskFilter(null);
        }
        super.onDraw(canvas);
    }


}
