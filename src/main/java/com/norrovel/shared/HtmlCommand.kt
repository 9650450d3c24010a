/*
 * Turns one editor command into an HTML snippet, placing the selected text inside the command's
 * markup. The selected text is inserted as is, so markup inside it stays markup. The when has no
 * else, so a new EditorCommand value must get a branch here before the code compiles.
 */
package com.norrovel.shared

object HtmlCommand {
    fun apply(command: EditorCommand, selected: String = ""): String = when (command) {
        EditorCommand.BOLD -> "<strong>$selected</strong>"
        EditorCommand.ITALIC -> "<em>$selected</em>"
        EditorCommand.UNDERLINE -> "<u>$selected</u>"
        EditorCommand.STRIKE -> "<s>$selected</s>"
        EditorCommand.BULLET_LIST -> "<ul><li>$selected</li></ul>"
        EditorCommand.NUMBERED_LIST -> "<ol><li>$selected</li></ol>"
        EditorCommand.CHECKLIST -> "<label><input type=\"checkbox\"> $selected</label>"
        EditorCommand.QUOTE -> "<blockquote>$selected</blockquote>"
        EditorCommand.CODE -> "<pre><code>$selected</code></pre>"
        EditorCommand.LINK -> "<a href=\"\">$selected</a>"
        EditorCommand.TABLE -> "<table><tr><td>$selected</td><td></td></tr></table>"
        // IMAGE never uses selected, so selected text passed with it is not in the output.
        EditorCommand.IMAGE -> "<img src=\"\" alt=\"\">"
        EditorCommand.ATTACHMENT -> "<a data-norrovel-attachment=\"\">$selected</a>"
    }
}
