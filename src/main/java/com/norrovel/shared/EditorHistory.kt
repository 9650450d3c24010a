package com.norrovel.shared

/**
 * Bounded snapshot undo/redo for a single open note. Each snapshot is a
 * full note state. Memory invariants:
 *   - a capped number of snapshots ([limit]) so undo can't grow without bound,
 *   - a character-count cap ([maxChars]) over title and html so a few very
 *     large notes can't blow memory,
 *   - identical consecutive snapshots are coalesced, so an unchanged edit
 *     doesn't burn an undo slot.
 */
class EditorHistory(
    initial: EditSnapshot,
    private val limit: Int = 50,
    private val maxChars: Int = 2_000_000,
) {
    var current: EditSnapshot = initial
        private set
    private val undoStack = ArrayDeque<EditSnapshot>()
    private val redoStack = ArrayDeque<EditSnapshot>()

    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    /** Record a newly committed [next] state: a new edit clears the redo branch. */
    fun record(next: EditSnapshot) {
        // An unchanged edit returns here, so it neither takes an undo slot nor clears the redo
        // branch.
        if (next == current) return
        undoStack.addLast(current)
        current = next
        redoStack.clear()
        trim()
    }

    /** Drop oldest undo entries past the count or character cap (keeps the live [current]). */
    private fun trim() {
        // Recounted on every call, so the total is always over the whole stack. Only title and
        // html count; current is never included.
        var chars = undoStack.sumOf { it.title.length.toLong() + it.html.length.toLong() }
        while (undoStack.isNotEmpty() && (undoStack.size > limit || chars > maxChars)) {
            val dropped = undoStack.removeFirst()
            chars -= dropped.title.length.toLong() + dropped.html.length.toLong()
        }
    }

    /**
     * Returns null with nothing to undo. The stack only shrinks here, so no trim is needed.
     */
    fun undo(): EditSnapshot? {
        if (undoStack.isEmpty()) return null
        redoStack.addLast(current)
        current = undoStack.removeLast()
        return current
    }

    fun redo(): EditSnapshot? {
        if (redoStack.isEmpty()) return null
        // Redo grows the undo stack, so the caps must be enforced again.
        undoStack.addLast(current)
        current = redoStack.removeLast()
        trim()
        return current
    }
}
