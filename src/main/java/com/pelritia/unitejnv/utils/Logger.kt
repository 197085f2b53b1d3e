package com.pelritia.unitejnv.utils

// Logging is disabled; messages are discarded
fun LOG(msg: String) {
}
