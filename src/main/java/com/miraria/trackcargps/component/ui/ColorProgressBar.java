/*
 * A ProgressBar that tints its indeterminate spinner with the app's primary color when it is
 * built. The one- and two-argument constructors both delegate to the three-argument one, so every
 * construction path applies the tint.
 */
package com.miraria.trackcargps.component.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.miraria.trackcargps.R;

public class ColorProgressBar extends ProgressBar {
    public ColorProgressBar(Context context) {
        this(context, null, 0);

    }

    public ColorProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        int color = ContextCompat.getColor(context, R.color.colorPrimary);
        // MULTIPLY multiplies each pixel of the spinner drawable by the color, so the drawable's
        // own shading and transparency remain while its hue becomes the primary color.
        getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

    }
}
