/*
 * Callbacks for progress percentage changes and for cancellation during compression.
 */
package com.pririria.mark42.videocompressor

interface CompressionProgressListener {
    fun onProgressChanged(percent: Float)
    fun onProgressCancelled()
}
