/*
 * Wraps a call outcome as an optional error kind, value and message, which the companion factories
 * build in fixed combinations.
 */
package com.pelritia.unitejnv.common

class AppResult<out B>(val error: AppResult.Error?, val value: B? = null, val message: String? = null) {

    /**
     * Indicates the type of error
     */
    enum class Error { NETWORK_REQUEST_FAILED, NOT_LOADED, PERMISSION_DENIED, DOES_NOT_EXIST }

    /**
     * statically initialize {AppResult} variables
     */
    companion object {
        /**
         * success(null) still reports isSuccess true, because only error is checked; failed tags
         * every message as NETWORK_REQUEST_FAILED.
         */
        fun <B> success(value: B?): AppResult<B> = AppResult(null, value)
        fun <B> failed(message: String): AppResult<B> = AppResult(Error.NETWORK_REQUEST_FAILED, message = message)
        fun <B> notLoaded(): AppResult<B> = AppResult(Error.NOT_LOADED)
        fun <B> permissionDenied(): AppResult<B> = AppResult(Error.PERMISSION_DENIED)
    }

    /**
     * Check if error is null
     */
    val isSuccess: Boolean get() = error == null

}
