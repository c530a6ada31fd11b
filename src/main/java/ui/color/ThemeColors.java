package ui.color;

import android.view.View;

import com.google.android.material.color.MaterialColors;

/**
 * Material colour helpers for the check box: its attributes, a theme colour lookup and layering.
 */
public final class ThemeColors {
    public static final int[] checkBoxAttrs = com.google.android.material.R.styleable.MaterialCheckBox;

    public static int resolveColor(View view, int attr) {
        return MaterialColors.getColor(view, attr);
    }

    public static int layer(float alpha, int background, int overlay) {
        return MaterialColors.layer(background, overlay, alpha);
    }
}
