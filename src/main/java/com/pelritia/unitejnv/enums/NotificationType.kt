/*
 * Two notification kinds, LIKE and COMMENT, with no extra members.
 */
package com.pelritia.unitejnv.enums

enum class NotificationType {
    LIKE,
    COMMENT;
}
