/*
 * Callbacks reporting a compression job's progress percentage and its final outcome.
 */
package com.pririria.mark42.videocompressor

interface CompressionListener {
    fun onProgress(percent: Float)
    fun onSuccess()
    fun onFailure()
    fun onCancelled()
}
