package com.norrovel.shared

/** Platform-neutral visual formatting command surface. */
interface VisualEditorActions {
    /**
     * Passes the editor's current content to done.
     */
    fun capture(done: (String) -> Unit)
    /**
     * value defaults to empty for commands that take no argument.
     */
    fun command(name: String, value: String = "")

    /**
     * Reports the current formatting state.
     *
     * The default implementation reports an empty state.
     */
    fun formatting(done: (EditorFormattingState) -> Unit) {
        done(EditorFormattingState())
    }
}
