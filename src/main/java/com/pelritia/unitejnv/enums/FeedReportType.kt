/*
 * Mirrors Category's three values; FeedDataSourceFactory accepts it as nullable.
 */
package com.pelritia.unitejnv.enums

enum class FeedReportType {
    POST,
    ANNOUNCEMENT,
    HELP;
}
