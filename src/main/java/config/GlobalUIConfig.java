/*
 * Holds writable static colours for pages and headers, white and dark grey by default.
 */
package config;

import android.graphics.Color;

public class GlobalUIConfig {
    /** Page background. */
    public static int pageBackground = Color.WHITE;
    /** Header background. */
    public static int headerBackground = Color.DKGRAY;
}
