/*
 * Subclasses PinsProvider, differing only in the string its constructor passes up.
 */
package com.calsalin.stufflocator.lite.database;

import com.calsalin.stufflocator.database.PinsProvider;

//****************************
//CLASS: PinsProviderLite
//****************************

public class PinsProviderLite extends PinsProvider {

    /**
     * Constructor
     */
    public PinsProviderLite(){
        // The parent's fully qualified class name with ".lite" appended.
        super("com.calsalin.stufflocator.database.PinsProvider.lite");
    }
}
