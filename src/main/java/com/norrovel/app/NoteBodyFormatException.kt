/*
 * Signals note JSON that holds no body string NoteBodyParser can read.
 */
package com.norrovel.app

class NoteBodyFormatException : IllegalStateException("Unsupported note body structure")
