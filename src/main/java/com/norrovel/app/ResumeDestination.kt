/*
 * Names three destinations, CONNECT, SYNC and LIBRARY, with no attached data.
 */
package com.norrovel.app

enum class ResumeDestination { CONNECT, SYNC, LIBRARY }
