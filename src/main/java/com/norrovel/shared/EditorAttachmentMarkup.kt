package com.norrovel.shared

object EditorAttachmentMarkup {

    // Image source used for NoteStation inline image objects.
    private const val placeholder =
        "webman/3rdparty/NoteStation/images/transparent.gif"

    /**
     * Matches a legacy marker paragraph whose only child is a link with the image label; group 2
     * is the raw id and group 4 the link URL, and the backreferences force each closing quote to
     * match its opening one.
     */
    private val legacyImage = Regex(
        "<p\\b[^>]*\\bdata-norrovel-attachment\\s*=\\s*(['\"])([^'\"]+)\\1[^>]*>" +
            "\\s*<a\\b[^>]*\\bhref\\s*=\\s*(['\"])(norrovel://attachment/[^'\"]+)\\3[^>]*>" +
            "图片：[\\s\\S]*?</a>\\s*</p>",
        RegexOption.IGNORE_CASE
    )

    /**
     * Same shape for the file, audio and video labels; group 1 keeps the opening paragraph tag,
     * group 3 the id, group 5 the URL and group 6 the link's inner content.
     */
    private val legacyFile = Regex(
        "(<p\\b[^>]*\\bdata-norrovel-attachment\\s*=\\s*(['\"])([^'\"]+)\\2[^>]*>)" +
            "\\s*<a\\b[^>]*\\bhref\\s*=\\s*(['\"])(norrovel://attachment/[^'\"]+)\\4[^>]*>" +
            "((?:<strong>(?:附件|音频|视频)</strong>：)[\\s\\S]*?)</a>\\s*</p>",
        RegexOption.IGNORE_CASE
    )

    /**
     * Matches a marker paragraph with no link around it; group 4 runs from the label through the
     * first closing paragraph tag.
     */
    private val localFile = Regex(
        "(<p\\b[^>]*\\bdata-norrovel-attachment\\s*=\\s*(['\"])([^'\"]+)\\2[^>]*>)" +
            "(\\s*(?:<strong>(?:附件|音频|视频)</strong>：)[\\s\\S]*?</p>)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Group 1 is the opening link tag and group 3 the closing tag, so the image text between them
     * can be swapped out.
     */
    private val pendingImageLink = Regex(
        "(<a\\b[^>]*\\bhref\\s*=\\s*(['\"])norrovel://attachment/[^'\"]+\\2[^>]*>)" +
            "图片：[\\s\\S]*?(</a>)",
        RegexOption.IGNORE_CASE
    )

    /**
     * Emits an image object with the id in ref and a non-data src, which is the shape
     * renderPendingImages later turns into a loading link.
     */
    private fun image(id: String, alt: String) =
        """<img class="syno-notestation-image-object" """ +
            """src="$placeholder" ref="${attr(id)}" adjust="false" alt="${attr(alt)}">"""

    fun upgradeLegacyImages(html: String): String {
        val withImages = legacyImage.replace(html) { match ->
            val id = match.groupValues[2]
            val href = match.groupValues[4]
            if (href != "norrovel://attachment/" + path(id)) return@replace match.value
            "<p>${image(id, "笔记图片")}</p>"
        }
        return legacyFile.replace(withImages) { match ->
            val id = unescape(match.groupValues[3])
            if (match.groupValues[5] != "norrovel://attachment/" + path(id)) {
                return@replace match.value
            }
            // Drops the link but keeps its content, which yields the unlinked form that localFile
            // and renderFileLinks recognise.
            match.groupValues[1] + match.groupValues[6] + "</p>"
        }
    }

    fun renderFileLinks(html: String): String {
        val references = Regex(
            "<a\\b[^>]*\\bfile_ref\\s*=\\s*(['\"])([^'\"]+)\\1[^>]*>",
            RegexOption.IGNORE_CASE
        ).replace(html) { match ->
            val attrs = match.value.dropLast(1)
                .replace(
                    Regex("\\s+href\\s*=\\s*(['\"])[\\s\\S]*?\\1", RegexOption.IGNORE_CASE),
                    ""
                )
            attrs + " href=\"norrovel://attachment/" +
                path(unescape(match.groupValues[2])) + "\">"
        }
        return localFile.replace(references) { match ->
            val id = unescape(match.groupValues[3])
            val content = match.groupValues[4]
            // Content that already holds a link or an image is left alone, so running this twice
            // does not nest links.
            if (content.contains("<a", ignoreCase = true) ||
                content.contains("<img", ignoreCase = true)
            ) {
                return@replace match.value
            }
            // The name text is kept as already-escaped HTML; only the label prefix and the closing
            // tag are removed before wrapping.
            val text = content.removeSuffix("</p>").replace(
                Regex("^\\s*<strong>(?:附件|音频|视频)</strong>：", RegexOption.IGNORE_CASE),
                ""
            )
            match.groupValues[1] +
                """<a href="norrovel://attachment/${path(id)}"><span class="bn-file-name">$text</span><span class="bn-file-detail">点击打开附件</span></a></p>"""
        }
    }

    fun renderPendingImages(html: String): String {
        val withNames = pendingImageLink.replace(html) { match ->
            match.groupValues[1] +
            """<span class="bn-image-loading" role="status" aria-label="正在读取图片，点击查看附件"><span class="bn-image-spinner" aria-hidden="true"></span></span>""" +
                match.groupValues[3]
        }
        val refPattern = Regex(
            "(?:^|\\s)(?:ref|file_ref)\\s*=\\s*(['\"])([^'\"]+)\\1",
            RegexOption.IGNORE_CASE
        )
        val dataSource = Regex("\\bsrc\\s*=\\s*(['\"])data:", RegexOption.IGNORE_CASE)
        return Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE).replace(withNames) { match ->
            val id = refPattern.find(match.value)?.groupValues?.get(2)
            // Images with no reference, or with inline data: sources that already show content,
            // pass through unchanged.
            if (id == null || dataSource.containsMatchIn(match.value)) return@replace match.value
            """<a href="norrovel://attachment/${path(unescape(id))}"><span class="bn-image-loading" role="status" aria-label="正在读取图片，点击查看附件"><span class="bn-image-spinner" aria-hidden="true"></span></span></a>"""
        }
    }

    /**
     * True only when a marker paragraph for this id holds exactly one of the three labels followed
     * by the escaped name, ignoring surrounding whitespace.
     */
    fun matchesFileMarker(html: String, id: String, name: String): Boolean =
        Regex(
            "<p\\b[^>]*\\bdata-norrovel-attachment\\s*=\\s*(['\"])([^'\"]+)\\1[^>]*>" +
                "([\\s\\S]*?)</p>",
            RegexOption.IGNORE_CASE
        ).findAll(html).any { match ->
            unescape(match.groupValues[2]) == id &&
                listOf("附件", "音频", "视频").map { label ->
                    "<strong>$label</strong>：${text(name)}"
                }.contains(match.groupValues[3].trim())
        }

    fun removeReferences(html: String, ids: List<String>): String {
        // Empty ids are dropped so that an attribute with an empty value never counts as a hit.
        val set = ids.filter { it.isNotEmpty() }.toSet()
        val ref = Regex(
            "(?:^|\\s)(ref|file_ref|pdf_ref|data-norrovel-attachment|href)" +
                "\\s*=\\s*(['\"])([^'\"]*)\\2",
            RegexOption.IGNORE_CASE
        )
        // A tag hits when any of its reference attributes, once unescaped, equals an id, or when
        // its href equals the encoded attachment URL of an id.
        fun hit(tag: String) = ref.findAll(tag).any {
            val value = unescape(it.groupValues[3])
            if (it.groupValues[1].equals("href", true)) {
                set.any { id -> value == "norrovel://attachment/" + path(id) }
            } else value in set
        }
        return Regex("<p\\b[^>]*>[\\s\\S]*?</p>", RegexOption.IGNORE_CASE).replace(html) {
            // Only the opening tag is tested, so a plain paragraph that merely contains a
            // referencing image survives here and loses just the image in the last pass.
            if (hit(it.value.substringBefore('>') + ">")) "" else it.value
        }.let { html ->
            Regex("<a\\b[^>]*>[\\s\\S]*?</a>", RegexOption.IGNORE_CASE).replace(html) {
                val tag = it.value.substringBefore('>') + ">"
                if (hit(tag)) "" else it.value
            }
        }.let { html ->
            Regex("<(?:img|embed)\\b[^>]*>", RegexOption.IGNORE_CASE).replace(html) {
                if (hit(it.value)) "" else it.value
            }
        }
    }

    /**
     * Images become an inline image object. Other files become a marker paragraph labelled by
     * insert, with the attachment label used when insert is null or is neither audio nor video.
     * Both forms end with an empty paragraph.
     */
    fun make(
        id: String,
        name: String,
        mimeType: String,
        insert: EditorInsert? = null
    ): String =
        if (AttachmentPolicy.isImage(mimeType, name)) {
            "<p>${image(id, name)}</p><p><br></p>"
        } else {
            val label = when (insert) {
                EditorInsert.AUDIO -> "音频"
                EditorInsert.VIDEO -> "视频"
                else -> "附件"
            }
            """<p data-norrovel-attachment="${attr(id)}">""" +
            """<strong>$label</strong>：${text(name)}</p><p><br></p>"""
        }

    fun withoutAudioMarkers(html: String, names: List<String>): String =
        localFile.replace(upgradeLegacyImages(html)) { match ->
            val visible = match.groupValues[4].removeSuffix("</p>").trim()
            if (names.any { visible == "<strong>音频</strong>：${text(it)}" }) "" else match.value
        }

    /**
     * Each non-blank line becomes one escaped paragraph; blank lines disappear, and empty input
     * yields an empty string.
     */
    fun transcript(text: String): String =
        text.lineSequence()
            .filter { it.isNotBlank() }
            .joinToString("") { "<p>${text(it)}</p>" }

    /**
     * Ampersands are escaped first so that the entities added by the later replacements are not
     * escaped again.
     */
    private fun text(value: String) =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun attr(value: String) =
        text(value).replace("\"", "&quot;").replace("'", "&#39;")

    /**
     * "&amp;" is replaced last so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun unescape(value: String) =
        value.replace("&quot;", "\"")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")

    /**
     * Percent-encodes the UTF-8 bytes of value and keeps only ASCII letters, digits and -._~ as
     * they are; for example, "é" (bytes C3 A9) becomes "%C3%A9" and a space becomes "%20".
     */
    private fun path(value: String): String = buildString {
        value.encodeToByteArray().forEach { byte ->
            val item = byte.toInt() and 0xff
            if (item in 'a'.code..'z'.code || item in 'A'.code..'Z'.code ||
                item in '0'.code..'9'.code || item == '-'.code || item == '.'.code ||
                item == '_'.code || item == '~'.code
            ) {
                append(item.toChar())
            } else {
                append('%').append("0123456789ABCDEF"[item ushr 4]).append(
                    "0123456789ABCDEF"[byte.toInt() and 0x0f]
                )
            }
        }
    }
}
