/*
 * Fills a new DisplayMetrics from the window manager's default display and returns it.
 */
package util;

import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenUtils {
    public static DisplayMetrics getDisplayMetrics(WindowManager windowManager) {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
