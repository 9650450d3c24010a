/*
 * Thrown when QuickConnect resolution cannot continue or finds no route.
 */
package com.norrovel.shared

class QuickConnectException : Exception("QuickConnect unavailable")
