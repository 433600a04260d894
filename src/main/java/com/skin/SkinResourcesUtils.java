/*
 * Looks resources up by name at run time with Resources.getIdentifier, which gives 0 for a name
 * that has no resource; each method turns that 0 into its own fallback.
 */
package com.skin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.galsaza.app.WAApplication;

public class SkinResourcesUtils {

    /** The string resource named by the key; a key that names none (e.g. a sentence) is itself the text. */
    public static String getString(String key) {
        Resources res = WAApplication.instance.getResources();
        // Searches this app's own package, so a sentence with spaces matches no resource and is
        // returned as it is.
        int id = res.getIdentifier(key, "string", WAApplication.instance.getPackageName());
        return id == 0 ? key : res.getString(id);
    }

    /** The drawable resource of that name, or null when there is none. */
    public static Drawable getDrawable(Context context, int skin, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id == 0 ? null : context.getResources().getDrawable(id);
    }
}
