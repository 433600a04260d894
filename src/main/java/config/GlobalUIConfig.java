package config;

import android.graphics.Color;

public class GlobalUIConfig {
    /** Page background. */
    public static int b = Color.WHITE;
    /** Header background. */
    public static int e = Color.DKGRAY;
}
