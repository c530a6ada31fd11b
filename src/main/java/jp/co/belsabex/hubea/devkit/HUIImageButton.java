/*
 * An image button with a rounded background that darkens its image while a finger is down.
 */
package jp.co.belsabex.hubea.devkit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import jp.co.belsabex.mybeaconlauncher.oem4guardiantech.R;

public class HUIImageButton extends ImageButton {
    public HUIImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource( android.R.color.transparent ) ;
        // The rounded shape replaces the transparent background set just before it.
        setBackgroundResource(R.drawable.rounded_button_shape);
    }
    public HUIImageButton(Context context) { 
        super(context);
        setBackgroundResource( android.R.color.transparent ) ;
        setBackgroundResource(R.drawable.rounded_button_shape);
    }

    // darkens the button while it is pressed
    @Override 
    public final boolean onTouchEvent(final MotionEvent me) {
        // The base handler still runs, but the method always returns true, so this view consumes
        // every touch event.
        super.onTouchEvent(me);
        switch (me.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A black overlay with alpha 100 of 255 dims the image by about 39%.
            setColorFilter(Color.argb(100, 0, 0, 0));
            break;
        case MotionEvent.ACTION_UP:
        // Cancel also clears the tint, so an interrupted gesture does not leave the button dark.
        case MotionEvent.ACTION_CANCEL:
            setColorFilter(null);
            break;
        } return true;
    }
}
