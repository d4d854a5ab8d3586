/*
 * Converts dp to pixels and reads the display width and height from the context's display metrics.
 */
package com.weldano.headsup.util;

import android.content.Context;
import android.util.TypedValue;

public class ScreenUtils {

    public static int dipToPixels(Context context, float dip) {
        // The cast truncates: 10 dp at density 1.5 gives 15 px, and 3 dp gives 4.5, which becomes
        // 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

    public static int getWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeightPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
