/*
 * Three message states, SEND, DELIVERED and SEEN, declared in that order.
 */
package com.pelritia.unitejnv.enums

enum class Seen {
    SEND,
    DELIVERED,
    SEEN;
}
