/*
 * Builds the elevation animations, background layers and padding rules for a floating action
 * button on top of the base class d. Method i puts one AnimatorSet per state set into a
 * StateListAnimator, most of them made by createElevationAnimator, and attaches it to w. Method k
 * tints a shape from createBorderDrawable, optionally layers a StrokeBorderDrawable beneath it,
 * wraps the result in a RippleDrawable and hands that to FloatingActionButton.c. Methods n and e
 * share one rule: e yields zero padding exactly when n is false.
 */
package app.fab;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.d;

import java.util.ArrayList;
import java.util.List;

import app.content.Contexts;
import app.ripple.RippleColors;
import app.shape.ShapeModel;
import app.shape.ShapedDrawable;
import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public final class FabLollipopImpl extends d {

    public FabLollipopImpl(FloatingActionButton view, FloatingActionButton.b_2 shadowViewDelegate) {
        super(view, shadowViewDelegate);
    }

    /**
     * Rebuilds the whole animator on every call and adds states in the order E, F, G, H, I, J; a
     * StateListAnimator runs the first state set that matches, so this order sets precedence.
     */
    @Override
    public final void i(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ) {
        StateListAnimator stateListAnimator = new StateListAnimator();

        // One elevation animator per state set
        AnimatorSet set = createElevationAnimator(elevation, pressedTranslationZ);
        // Only E gets pressedTranslationZ; F, G and H all get hoveredFocusedTranslationZ, each
        // from its own new set.
        stateListAnimator.addState(E, set);

        set = createElevationAnimator(elevation, hoveredFocusedTranslationZ);
        stateListAnimator.addState(F, set);
        set = createElevationAnimator(elevation, hoveredFocusedTranslationZ);
        stateListAnimator.addState(G, set);

        set = createElevationAnimator(elevation, hoveredFocusedTranslationZ);
        stateListAnimator.addState(H, set);

        // Keep the elevation and animate translationZ back to 0
        set = new AnimatorSet();
        List<Animator> animations = new ArrayList<>();
        // Elevation jumps at once (duration 0), then translationZ eases to 0 over 100 ms;
        // playSequentially starts the second animator only after the first ends.
        animations.add(ObjectAnimator.ofFloat(w, "elevation", elevation).setDuration(0));
        animations.add(
                ObjectAnimator.ofFloat(w, View.TRANSLATION_Z, 0f).setDuration(100));
        set.playSequentially(animations.toArray(new Animator[0]));
        set.setInterpolator(D);
        stateListAnimator.addState(I, set);

        // Animate everything to 0
        set = createElevationAnimator(0f, 0f);
        stateListAnimator.addState(J, set);

        w.setStateListAnimator(stateListAnimator);

        // p runs only when n reports true, after the new animator is attached.
        if (n()) {
            p();
        }
    }

    @Override
    public final float d() {
        // Read live from w on each call rather than from a stored value.
        return w.getElevation();
    }

    @Override
    public final void f() {
        // no-op
    }

    @Override
    public final void g() {
        p();
    }

    @Override
    public final void h(int[] e) {
        // no-op
    }

    /**
     * Replaces j, l, k and m on every call. With a positive borderWidth the content is a
     * LayerDrawable of [border, shape], and the border sits at the bottom because index 0 is drawn
     * first; with zero or a negative width, l is cleared and the shape alone is the content.
     */
    @Override
    public final void k(ColorStateList backgroundTint, PorterDuff.Mode backgroundTintMode,
                ColorStateList rippleColor, int borderWidth) {
        // Tint the shape drawable, and layer it over a border drawable if we have a border width
        j = createBorderDrawable();
        j.setTintList(backgroundTint);
        // A null mode keeps the drawable's default tint mode.
        if (backgroundTintMode != null) {
            j.setTintMode(backgroundTintMode);
        }

        Drawable content;
        if (borderWidth > 0) {
            Context context = w.getContext();
            StrokeBorderDrawable borderDrawable = new StrokeBorderDrawable(e);
            int topOuterColor = Contexts.ColorLookup.getColor(context, R.color.design_fab_stroke_top_outer_color);
            int topInnerColor = Contexts.ColorLookup.getColor(context, R.color.design_fab_stroke_top_inner_color);
            int endInnerColor = Contexts.ColorLookup.getColor(context, R.color.design_fab_stroke_end_inner_color);
            int endOuterColor = Contexts.ColorLookup.getColor(context, R.color.design_fab_stroke_end_outer_color);
            borderDrawable.topOuterStrokeColor = topOuterColor;
            borderDrawable.topInnerStrokeColor = topInnerColor;
            borderDrawable.endInnerStrokeColor = endInnerColor;
            borderDrawable.endOuterStrokeColor = endOuterColor;
            float width = borderWidth;
            // Stroke settings change only when the width differs; for example borderWidth 3 gives
            // a paint stroke of 3 * 1.3333 = 3.9999.
            if (borderDrawable.borderWidth != width) {
                borderDrawable.borderWidth = width;
                borderDrawable.paint.setStrokeWidth(width * 1.3333F);
                borderDrawable.invalidateShader = true;
                borderDrawable.invalidateSelf();
            }
            // A null tint leaves currentBorderTintColor unchanged; otherwise the color for the
            // drawable's current state is taken, with the old color as fallback.
            if (backgroundTint != null) {
                borderDrawable.currentBorderTintColor =
                        backgroundTint.getColorForState(borderDrawable.getState(), borderDrawable.currentBorderTintColor);
            }
            borderDrawable.borderTint = backgroundTint;
            // Flagged again unconditionally, so the shader is marked even when the width was
            // unchanged.
            borderDrawable.invalidateShader = true;
            borderDrawable.invalidateSelf();
            l = borderDrawable;
            Drawable[] layers = {l, j};
            content = new LayerDrawable(layers);
        } else {
            l = null;
            content = j;
        }

        RippleDrawable rippleDrawable =
                new RippleDrawable(RippleColors.sanitize(rippleColor), content, null);
        this.k = rippleDrawable;
        // The same ripple object is stored in both k and m.
        this.m = rippleDrawable;

        FloatingActionButton.c(((FloatingActionButton.b_2) x).this$0, rippleDrawable);
    }

    @Override
    public final void l(ColorStateList rippleColor) {
        // Recolors the existing ripple in place; if k is not a RippleDrawable, for example before
        // k() has run, the superclass handles it.
        if (k instanceof RippleDrawable) {
            ((RippleDrawable) k).setColor(RippleColors.sanitize(rippleColor));
        } else {
            super.l(rippleColor);
        }
    }

    @Override
    public final boolean n() {
        // True when this$0.l is set or when w is smaller than q.
        return ((FloatingActionButton.b_2) x)
                .this$0
                .l || w.getSizeDimension() < q;
    }

    @Override
    public final void o() {
        // no-op
    }

    @Override
    public final void e(Rect rect) {
        // Three cases: super padding when this$0.l is set, none when w already reaches q,
        // otherwise half the shortfall on each side. For size 41 and q 48 that gives (48 - 41) / 2
        // = 3 by integer division.
        if (((FloatingActionButton.b_2) x)
                .this$0
                .l) {
            super.e(rect);
        } else if (w.getSizeDimension() >= q) {
            rect.set(0, 0, 0, 0);
        } else {
            // Pad the view out to the minimum size
            final int padding = (q - w.getSizeDimension()) / 2;
            rect.set(padding, padding, padding, padding);
        }
    }

    /**
     * Elevation is set instantly while translationZ animates over 100 ms; play().with() runs both
     * together, under interpolator D.
     */
    public final AnimatorSet createElevationAnimator(float elevation, float translationZ) {
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(w, "elevation", elevation).setDuration(0))
                .with(
                        ObjectAnimator.ofFloat(w, View.TRANSLATION_Z, translationZ)
                                .setDuration(100));
        set.setInterpolator(D);

        return set;
    }

    /**
     * Reports itself stateful in every case, so views pass state changes to it and its tint list
     * can follow them.
     */
    public static final class BorderDrawable extends ShapedDrawable {
        public BorderDrawable(ShapeModel shapeAppearanceModel) {
            super(shapeAppearanceModel);
        }

        @Override
        public final boolean isStateful() {
            return true;
        }
    }

    /**
     * Modifies e in place rather than copying it; when f is set the radius is half the size, and
     * integer division makes size 55 give 27.
     */
    public final ShapedDrawable createBorderDrawable() {
        ShapeModel shapeAppearance = e;
        if (f) {
            shapeAppearance.setCornerRadius(w.getSizeDimension() / 2);
        }
        return new BorderDrawable(shapeAppearance);
    }
}
