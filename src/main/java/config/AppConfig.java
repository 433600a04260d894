/*
 * Holds one writable static switch for page colours, off by default.
 */
package config;

public class AppConfig {
    /** Pages take the skin's header colour and content background. */
    public static boolean skinPageColors = false;
}
