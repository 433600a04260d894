/*
 * Shared EasyLink limit: 60 * 1000L gives 60,000 ms, one minute.
 */
package com.galsaza.view.pagesmsccontent.easylink;

public class CONSTANTS {
    /** How long EasyLink sends before it gives up, in ms. */
    public static long MAX_DURATION = 60 * 1000L;
}
