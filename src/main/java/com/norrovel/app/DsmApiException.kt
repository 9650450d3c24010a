/*
 * A runtime exception for a DSM API error, carrying an optional numeric code.
 */
package com.norrovel.app

class DsmApiException(val safeCode: Int?) : RuntimeException("DSM API error")
