/*
 * Subclasses LocatorProvider, differing only in the string its no-argument constructor passes up.
 */
package com.calsalin.stufflocator.lite.database;

import com.calsalin.stufflocator.database.LocatorProvider;

//****************************
//CLASS: LocatorProviderLite
//****************************

public class LocatorProviderLite extends LocatorProvider {

    /**
     * Constructor
     */
    public LocatorProviderLite() {
        // The parent's fully qualified class name with ".lite" appended.
        super("com.calsalin.stufflocator.database.LocatorProvider.lite");
    }
}
