package app.render;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class RawResourceReader {

    /**
     * Reads a raw resource (a shader's source) as UTF-8 text; answers null if it cannot be read.
     */
    public static String readRawText(Context context, int rawResId) {
        try (InputStream in = context.getResources().openRawResource(rawResId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; )
                out.write(chunk, 0, n);
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Log.e("GLES", "readRawText " + rawResId, e);
            return null;
        }
    }
}
