/*
 * ORs the three flag words into one bit set; flags 1, 4 and 0 give items 5, which offers items 0
 * and 2.
 */
package com.galsaza.model.menubar;

/** The menu items a device offers: bit n of any of its flags offers item n. */
public class MenuBar {
    final int items;

    public MenuBar(int featureFlags, int streamFlags, int capabilityFlags) {
        items = featureFlags | streamFlags | capabilityFlags;
    }
}
