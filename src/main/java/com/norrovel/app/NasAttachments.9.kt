package com.norrovel.app

// Throws the given throwable as-is; the declared return type only lets callers write "throw rethrow(t)".
private fun <T : Throwable> rethrow(t: Throwable): RuntimeException = throw (t as T)
