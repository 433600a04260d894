/*
 * Sets a view's layout width from the screen width; a view without layout params is left alone.
 */
package com.galsaza.utils;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

public class ScreenUtil {

    /** Sizes the page's main button to four fifths of the screen width. */
    public static void fitToScreen(View root, View button) {
        DisplayMetrics metrics = root.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params != null) {
            // Uses integer math: a screen 1080 pixels wide gives 864.
            params.width = metrics.widthPixels * 4 / 5;
            button.setLayoutParams(params);
        }
    }
}
