/*
 * RadioGroup laid out as a horizontal segmented bar. setItems adds one equal-width radio button
 * per string resource id, each with a SegmentDrawable background that rounds its outer corners
 * only on the first and last segment. A checked segment shows a blue fill with white text and an
 * unchecked one shows a white fill with blue text, through matching state lists on the text color
 * and the background. Segment ids equal their positions, so check and setSelectedSegmentIndex both
 * take an index.
 */
package app.geo;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

import app.bridge.AppConfig;

public final class SegmentedControl extends RadioGroup {
    public SegmentedControl(Activity context) {
        super(context);
    }
    public final void setItems(ArrayList<Integer> array) {
        this.setOrientation(HORIZONTAL);
        Context context = this.getContext();
        final float scale = AppConfig.context.getResources().getDisplayMetrics().density;
        // Converts 32 dp to px with rounding; density 2.0 gives (int)(64.5) = 64.
        int px = (int)(32 * scale +0.5f);
        // Width 0 with weight 1 makes the segments share the width equally; all buttons share this
        // one LayoutParams object.
        LayoutParams layoutParams = new LayoutParams(0, px);
        layoutParams.weight = 1;
        layoutParams.gravity = Gravity.CENTER;
        // The first matching state wins, so checked gives white and the empty catch-all gives
        // blue.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked},       new int[]{}},
                new int[]{Color.WHITE, Color.argb(0xff, 0x00, 0x7a, 0xff)}
                );
        for (int i = 0 ; i < array.size(); i++) {
            // Each value is passed to setText(int) as a string resource id.
            int k = array.get(i);
            RadioButton btn = new RadioButton(context);
            // Ids equal positions, so check(0) at the end selects the first segment.
            btn.setId(i);
            btn.setText(k);
            btn.setTextColor(colorStateList);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            int position = 0;
            if (0 == i) position |= SegmentDrawable.POSITION_LEFT;
            // A single item gets both flags and is rounded on both sides.
            if (array.size()-1 == i)  position |= SegmentDrawable.POSITION_RIGHT;
            btn.setBackground(new SegmentDrawable(position));
            // A transparent button drawable hides the radio circle.
            btn.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            btn.setLayoutParams(layoutParams);
            btn.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            addView(btn);
        }
        check(0);
    }
    public void setSelectedSegmentIndex(int index) {
        this.check(index);
    }

    public final class SegmentDrawable extends StateListDrawable {
        /**
         * The flags are bit values 2 and 4 and can be combined.
         */
        public static final int POSITION_LEFT  = 0x0001 << 1;
        public static final int POSITION_RIGHT = 0x0001 << 2;
        public SegmentDrawable(int position) {
            super();
            final float scale = AppConfig.context.getResources().getDisplayMetrics().density;
            int c = 1;
            // Stroke is 1 dp rounded to px; density 3.0 gives 3.
            int stroke = (int)(c * scale + 0.5f);
            int r = Color.argb(0xff, 0x00, 0x7a, 0xff);  // Blue
            float ll = 0;
            float rr = 0;
            // The radius of 10 is used as raw pixels, without density scaling.
            if ((position & POSITION_LEFT) != 0) ll = 10;
            if ((position & POSITION_RIGHT) != 0) rr = 10;
            GradientDrawable normaldrawable = new GradientDrawable();
            normaldrawable.setStroke(stroke, r);
            // GradientDrawable reads the pairs as top-left, top-right, bottom-right, bottom-left,
            // so ll rounds the left corners and rr the right ones.
            normaldrawable.setCornerRadii(new float[] { ll, ll, rr, rr, rr, rr, ll, ll });
            normaldrawable.setColor(Color.WHITE);
            
            GradientDrawable checkeddrawable = new GradientDrawable();
            checkeddrawable.setStroke(stroke, r);
            checkeddrawable.setCornerRadii(new float[] { ll, ll, rr, rr, rr, rr, ll, ll });
            checkeddrawable.setColor(r);
            
            // The checked state is added before the empty catch-all because StateListDrawable uses
            // the first match.
            this.addState(new int[]{android.R.attr.state_checked}, checkeddrawable);
            this.addState(new int[]{}, normaldrawable);
        }
    }
}
