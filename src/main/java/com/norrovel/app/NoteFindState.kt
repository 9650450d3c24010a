/*
 * Keeps Compose-observable search state driven by a WebView's asynchronous find engine. Calls go
 * in order: attach the view, call loaded once its page is ready, which re-runs the query, and
 * detach it at the end. Only the attached view's finished passes set the counts.
 */
package com.norrovel.app

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Adapts Android WebView's native find engine to the shared preview search bar. */
class NoteFindState {
    var query by mutableStateOf("")
        private set
    var count by mutableIntStateOf(0)
        private set
    var current by mutableIntStateOf(0)
        private set
    var searching by mutableStateOf(false)
        private set

    private var web: WebView? = null
    /**
     * Before loaded, find only sets searching, and the query runs later from loaded.
     */
    private var ready = false

    fun attach(view: WebView) {
        web = view
        // Resets the counts so the previous view's results don't show.
        ready = false
        count = 0
        current = 0

        // Only finished find passes on the attached, loaded view update the counts.
        view.setFindListener { active, total, done ->
            if (web !== view || !ready || query.isEmpty() || !done) return@setFindListener
            count = total
            // Turns the zero-based index into a one-based position: active 0 of 4 gives 1.
            current = if (total > 0) active + 1 else 0
            searching = false
        }
    }

    fun loaded(view: WebView) {
        if (web !== view) return
        ready = true
        find() // Re-run the current query on the newly loaded page.
    }

    fun update(value: String) {
        if (query == value) return
        query = value
        count = 0
        current = 0
        find()
    }

    private fun find() {
        val view = web
        // Stays true until a finished pass arrives, or until loaded when the page isn't ready yet.
        searching = query.isNotEmpty()
        if (query.isEmpty()) {
            view?.clearMatches()
            searching = false
        } else if (ready) {
            view?.findAllAsync(query)
        }
    }

    fun next(forward: Boolean) {
        // Ignored while a pass is running, so stepping can't race the incoming counts.
        if (count > 0 && !searching) web?.findNext(forward)
    }

    fun clear() {
        query = ""
        count = 0
        current = 0
        searching = false
        web?.clearMatches()
    }

    fun detach(view: WebView) {
        // An older view detaching after a newer one attached leaves the newer one alone.
        if (web !== view) return
        view.setFindListener(null)
        web = null
        ready = false
        count = 0
        current = 0
        searching = false
    }
}
