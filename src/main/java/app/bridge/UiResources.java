/*
 * Computes shared UI sizes and colours once, in a static initializer that runs on first use of the
 * class and reads resources through AppConfig.context. It fits a default scenario icon into a
 * 96-pixel square, records the screen size, derives touch target and padding from display density,
 * and loads theme colours.
 */
package app.bridge;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.TypedValue;

import app.geo.FloatPoint;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public final class UiResources {
    public static int baseColor;
    public static int defaultColor;
    public static Boolean flag;
    public static int grayColor;
    public static int iconSize;
    public static int padding;
    public static int sibgColor;
    public static int touchTarget;
    public static int white;
    public static int wtptColor;
    public static FloatPoint origin;
    public static FloatPoint anchor;
    /** Display size in pixels (x = width, y = height). */
    public static FloatPoint screenSize;

    public static int dpToPx(float dp) {
        // Unit 1 is density-independent pixels, and adding 0.5 before the cast rounds to the
        // nearest pixel: 11 dp at density 1.5 is 16.5, giving 17.
        return (int) (TypedValue.applyDimension(1, dp, AppConfig.context.getResources().getDisplayMetrics()) + 0.5f);
    }

    static {
        Color.rgb(0, 153, 255);
        Color.rgb(0, 122, 255);
        Color.rgb(0, 101, 212);
        Color.rgb(0, 122, 255);
        Paint paint = new Paint();
        int layout = AppConfig.context.getResources().getConfiguration().screenLayout;
        iconSize = 96;
        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inPreferredConfig = Bitmap.Config.RGB_565;
        // The first decode reads only the bounds, so the sample size can be chosen before any
        // pixels load.
        ops.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(AppConfig.context.getResources(), R.drawable.def_scenario_icon, ops);
        // Each side is divided by 96 in integer arithmetic before taking the max. A 300x200 image
        // gives max(3, 2) = 3; an image under 96 on both sides gives 0.
        int size = (int) Math.floor(Float.valueOf(Math.max((float) (ops.outWidth / iconSize), (float) (ops.outHeight / iconSize))).doubleValue());
        ops.inSampleSize = size;
        ops.inJustDecodeBounds = false;
        Bitmap tb = BitmapFactory.decodeResource(AppConfig.context.getResources(), R.drawable.def_scenario_icon, ops);
        Bitmap b = null;
        int size2 = iconSize;
        if (tb != null) {
            try {
                float width = tb.getWidth();
                float height = tb.getHeight();
                b = Bitmap.createBitmap(size2, size2, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                // The image fills the square's width and is centred vertically, or, when taller
                // than wide, fills its height and is centred horizontally. For example, a 192x96
                // bitmap gets scale 0.5 and y = (96 - 48) / 2 = 24.
                float scale = size2 / width;
                float x = 0.0f;
                float y = (size2 - (height * scale)) / 2.0f;
                if (width < height) {
                    scale = size2 / height;
                    x = (size2 - (width * scale)) / 2.0f;
                    y = 0.0f;
                }
                Matrix matrix = new Matrix();
                matrix.postTranslate(x, y);
                matrix.preScale(scale, scale);
                // -1 as an ARGB int is opaque white, so any margin left uncovered is white.
                b.eraseColor(-1);
                c.drawBitmap(tb, matrix, paint);
            } catch (Exception ex) {
                ex.getLocalizedMessage();
            }
        }
        if (tb != null) {
            tb.recycle();
        }
        float density = AppConfig.context.getResources().getDisplayMetrics().density;
        screenSize = new FloatPoint(AppConfig.context.getResources().getDisplayMetrics().widthPixels, AppConfig.context.getResources().getDisplayMetrics().heightPixels);
        // These are 44 and 8 density-independent pixels rounded to whole pixels; at density 3.0
        // they come to 132 and 24.
        touchTarget = (int) ((44.0f * density) + 0.5f);
        padding = (int) ((density * 8.0f) + 0.5f);
        Color.argb(70, 0, 0, 255);
        Color.argb(255, 0, 0, 255);
        Color.argb(70, 255, 127, 0);
        Color.argb(255, 255, 0, 0);
        Resources res2 = AppConfig.context.getResources();
        baseColor = res2.getColor(R.color.hubeaProperty_hubeaBaseColor);
        res2.getColor(R.color.hubeaProperty_hubeaIIBGColor);
        sibgColor = res2.getColor(R.color.hubeaProperty_hubeaSIBGColor);
        wtptColor = res2.getColor(R.color.hubeaProperty_hubeaWTPTColor);
        white = -1;
        defaultColor = baseColor;
        grayColor = -3355444;
        paint.setFilterBitmap(true);
    }
}
