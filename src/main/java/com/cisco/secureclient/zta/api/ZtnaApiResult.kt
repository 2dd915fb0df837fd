/*
 * Maps integer result codes to named results, with zero meaning Success.
 */
package com.cisco.secureclient.zta.api

enum class ZtnaApiResult(val result: Int) {
    Success(0),
    BadParameter(1),
    Unexpected(2),
    NullPointer(3),
    InsufficientBuffer(4),
    NotImplemented(5),
    NotInitialized(6),
    NotFound(7),
    InvalidState(8);

    companion object {
        /**
         * Searches all constants in order; an unlisted code such as 9 makes first throw
         * NoSuchElementException.
         */
        fun fromInt(value: Int) = ZtnaApiResult.values().first { it.result == value }
    }
} // ZtnaApiResult
