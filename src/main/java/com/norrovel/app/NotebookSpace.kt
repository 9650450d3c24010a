/*
 * Enumerates the two notebook spaces, NAS and LOCAL.
 */
package com.norrovel.app

enum class NotebookSpace { NAS, LOCAL }
