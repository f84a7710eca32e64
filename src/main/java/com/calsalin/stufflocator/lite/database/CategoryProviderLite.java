/*
 * Subclasses CategoryProvider, differing only in the string its constructor passes up.
 */
package com.calsalin.stufflocator.lite.database;

import com.calsalin.stufflocator.database.CategoryProvider;

//****************************
//CLASS: CategoryProviderLite
//****************************

public class CategoryProviderLite extends CategoryProvider {

  /**
   * Constructor
   */
  public CategoryProviderLite() {
    // The parent's fully qualified class name with ".lite" appended.
    super("com.calsalin.stufflocator.database.CategoryProvider.lite");
  }
}
