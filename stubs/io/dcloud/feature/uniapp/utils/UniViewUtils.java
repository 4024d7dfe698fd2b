// Stand-in for uni-app's module SDK (no registry serves uni-app): view size helpers.
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;

public class UniViewUtils {
    public static int dip2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
