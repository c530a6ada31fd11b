/*
 * Check box that can tint its button with colors from the current theme. The constructor reads one
 * boolean style attribute. When that attribute is set and no button tint exists, it installs a
 * four-state tint list, built lazily from colorControlActivated, colorSurface and colorOnSurface.
 */
package ui.material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

import ui.color.ThemeColors;
import ui.theme.ThemeSupport;

public final class MaterialCheckBox extends AppCompatCheckBox {
    /**
     * ColorStateList picks the first row that matches the view's state, and a negated attribute
     * means that state must be absent. The row order lines up with indices 0 to 3 of tintColors.
     */
    public static final int[][] ENABLED_CHECKED_STATES = {
            {android.R.attr.state_enabled, android.R.attr.state_checked},
            {android.R.attr.state_enabled, -android.R.attr.state_checked},
            {-android.R.attr.state_enabled, android.R.attr.state_checked},
            {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    public ColorStateList materialThemeTintList;

    public MaterialCheckBox(Context context, AttributeSet attributeSet) {
        super(ThemeSupport.wrap(context, attributeSet, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox), attributeSet, R.attr.checkboxStyle);
        TypedArray attributes = ThemeSupport.obtainAttributes(getContext(), attributeSet, ThemeColors.checkBoxAttrs, R.attr.checkboxStyle, R.style.Widget_MaterialComponents_CompoundButton_CheckBox);
        // Index 0 is the first entry in ThemeColors.checkBoxAttrs; the flag defaults to false when
        // the attribute is unset.
        boolean useMaterialThemeColors = attributes.getBoolean(0, false);
        attributes.recycle();
        // A tint already present after super construction is kept; theme colors only fill in when
        // none exists.
        if (useMaterialThemeColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        // Built once and cached in the field, so later theme changes are not picked up by this
        // view.
        if (this.materialThemeTintList == null) {
            int colorControlActivated = ThemeColors.resolveColor(this, R.attr.colorControlActivated);
            int colorSurface = ThemeColors.resolveColor(this, R.attr.colorSurface);
            int colorOnSurface = ThemeColors.resolveColor(this, R.attr.colorOnSurface);
            int[] tintColors = new int[4];
            // Each color is layered onto colorSurface. Enabled checked uses colorControlActivated
            // at 1.0, enabled unchecked uses colorOnSurface at 0.54, and both disabled states use
            // colorOnSurface at 0.38.
            tintColors[0] = ThemeColors.layer(1.0f, colorSurface, colorControlActivated);
            tintColors[1] = ThemeColors.layer(0.54f, colorSurface, colorOnSurface);
            tintColors[2] = ThemeColors.layer(0.38f, colorSurface, colorOnSurface);
            tintColors[3] = ThemeColors.layer(0.38f, colorSurface, colorOnSurface);
            this.materialThemeTintList = new ColorStateList(ENABLED_CHECKED_STATES, tintColors);
        }
        return this.materialThemeTintList;
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        // Passing false sets a null tint list, which removes the tint rather than restoring an
        // earlier one.
        setButtonTintList(useMaterialThemeColors ? getMaterialThemeColorsTintList() : null);
    }
}
