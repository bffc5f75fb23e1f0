/*
 * Builds Android backgrounds: a solid rounded rectangle, and a pill that wraps one in a
 * translucent ripple, masked by a white shape of the same radius.
 */
package dev.pocket.emby;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

final class Ui {
    static GradientDrawable shape(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(radius);
        return shape;
    }

    static RippleDrawable pill(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x338BE8D2),
            shape(color, radius), shape(0xFFFFFFFF, radius));
    }
}
