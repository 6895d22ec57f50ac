/*
 * A label that renders in a software layer on API 11 and later and otherwise draws exactly as
 * ShadowLabel does.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.os.Build;
import android.view.View;

public class EmbossedLabel extends ShadowLabel {

    @SuppressLint("NewApi")
    public EmbossedLabel(Context context){
        super(context);

        // setLayerType exists only from API 11 on, so the flag guards that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            layerEnabled = true;

        if (layerEnabled)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    }

    private boolean layerEnabled;

    private EmbossMaskFilter embossFilter = new EmbossMaskFilter(new float[]{0.5f, 0.8f, 1f}, 0.8f, 3, 1f);

    @Override
    protected void onDraw(Canvas canvas) {
         super.onDraw(canvas);
    }


}
