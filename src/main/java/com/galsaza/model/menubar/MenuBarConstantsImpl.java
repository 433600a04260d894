/*
 * Tests one bit of a MenuBar: with items 5, item 2 gives 5 & 4, which is true, and item 1 gives 0,
 * which is false. Java takes the shift modulo 32.
 */
package com.galsaza.model.menubar;

public class MenuBarConstantsImpl {

    public static boolean hasItem(MenuBar menuBar, int item) {
        return (menuBar.items & (1 << item)) != 0;
    }
}
