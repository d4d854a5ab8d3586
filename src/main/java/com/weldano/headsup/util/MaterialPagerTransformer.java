package com.weldano.headsup.util;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The page being left fades and shrinks a little while the next one slides in over it.
 */
public class MaterialPagerTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1f || position >= 1f) {
            page.setAlpha(0f);
        } else {
            float visible = 1f - Math.abs(position);
            // For example, position 0.5 gives alpha 0.5 and scale 0.95, and a centred page is
            // shown at full size.
            float scale = MIN_SCALE + (1f - MIN_SCALE) * visible;
            page.setAlpha(visible);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
