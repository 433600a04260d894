/*
 * id stays 0 unless a StationId element follows this item's ItemType.
 */
package com.galsaza.model.vtuner;

public class VTunerStationItem extends VTunerBaseItem {
    public long id;
}
