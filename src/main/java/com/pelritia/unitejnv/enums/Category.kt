/*
 * Names the three feed categories passed to feed queries: POST, ANNOUNCEMENT, HELP.
 */
package com.pelritia.unitejnv.enums

enum class Category {
    POST,
    ANNOUNCEMENT,
    HELP;
}
