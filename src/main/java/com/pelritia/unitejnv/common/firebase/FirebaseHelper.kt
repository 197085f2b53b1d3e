/*
 * Exposes DatabaseHelper through a mutable top-level var typed as the interface, so it can be
 * reassigned.
 */
package com.pelritia.unitejnv.common.firebase

var FirebaseDatabaseHelper: DatabaseHelperApi = DatabaseHelper
