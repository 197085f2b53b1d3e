/*
 * Four user statuses: USER, ADMIN, DISABLE_HELP_FEED and EDITOR.
 */
package com.pelritia.unitejnv.enums

enum class UserStatus {
    USER,
    ADMIN,
    DISABLE_HELP_FEED,
    EDITOR;
}
