package com.pelritia.unitejnv.common.firebase

/**
 * Declared var, so another FirestoreHelperApi can be assigned at runtime.
 */
var FirebaseFirestoreHelper : FirestoreHelperApi = FirestoreHelper
