/*
 * Created by parseItems for each ItemType element; a "Station" type yields the VTunerStationItem
 * subclass instead.
 */
package com.galsaza.model.vtuner;

/** One item of a vTuner list; type is its ItemType, e.g. "Station" or "Dir". */
public class VTunerBaseItem {
    public String type;
}
