/*
 * Sets a TextView's text and a style while keeping its current typeface family.
 */
package com.skin;

import android.widget.TextView;

public class FontUtil {

    /** Sets the text in the given Typeface style. */
    public static void setText(TextView view, String text, int style) {
        view.setText(text);
        view.setTypeface(view.getTypeface(), style);
    }
}
