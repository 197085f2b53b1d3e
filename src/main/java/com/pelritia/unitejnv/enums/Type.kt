/*
 * Three feed scopes, PUBLIC, STATE and JNV; fragments here default to JNV.
 */
package com.pelritia.unitejnv.enums

enum class Type {
    PUBLIC,
    STATE,
    JNV;
}
