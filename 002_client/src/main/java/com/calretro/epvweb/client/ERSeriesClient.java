/*
 * Client series; it only passes the constructor arguments on to ERSeries.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.epvlib.erbase.ERSeries;

public class ERSeriesClient extends ERSeries {
    public ERSeriesClient(String UID, String desc, String mod) {
        super(UID, desc, mod);
    }
}
