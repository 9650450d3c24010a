/*
 * Gives the editor its toolbar and formatting icons as Compose vector images, each built from an
 * SVG path string by one private helper. Every public property is a val on a Kotlin object, so
 * each icon is built once, when the object is first accessed, and every caller shares that same
 * ImageVector instance. No state changes after that and no call order matters. All icons use one
 * 24 by 24 coordinate space with a single black filled path.
 */
package com.norrovel.shared

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * A singleton holder: reading any property, for example FormattingIcons.bold, first runs the
 * initializer for all properties in declaration order. So one icon that fails to build fails
 * access to all of them.
 */
object FormattingIcons {
    /**
     * Path strings must use the 24 by 24 viewport coordinates set in icon(). A point at 12,12
     * lands at the center, and anything outside 0 to 24 is clipped.
     */
    val bold: ImageVector = icon("Bold", "M15.6 10.79 c0.97 -0.67 1.65 -1.77 1.65 -2.79 c0 -2.26 -1.75 -4.0 -4.0 -4.0 L7.0 4.0 v14.0 h7.04 c2.09 0 3.71 -1.7 3.71 -3.79 c0 -1.52 -0.86 -2.82 -2.15 -3.42 Z M10.0 6.5 h3.0 c0.83 0 1.5 0.67 1.5 1.5 s-0.67 1.5 -1.5 1.5 h-3.0 v-3.0 Z M13.5 15.5 L10.0 15.5 v-3.0 h3.5 c0.83 0 1.5 0.67 1.5 1.5 s-0.67 1.5 -1.5 1.5 Z")
    val italic: ImageVector = icon("Italic", "M10.0 4.0 v3.0 h2.21 l-3.42 8.0 H6.0 v3.0 h8.0 v-3.0 h-2.21 l3.42 -8.0 H18.0 V4.0 h-8.0 Z")
    val underline: ImageVector = icon("Underline", "M12.0 17.0 c3.31 0 6.0 -2.69 6.0 -6.0 L18.0 3.0 h-2.5 v8.0 c0 1.93 -1.57 3.5 -3.5 3.5 S8.5 12.93 8.5 11.0 L8.5 3.0 L6.0 3.0 v8.0 c0 3.31 2.69 6.0 6.0 6.0 Z M5.0 19.0 v2 h14.0 v-2.0 L5.0 19.0 Z")
    val strike: ImageVector = icon("Strike", "M7.24 8.75 c-0.26 -0.48 -0.39 -1.03 -0.39 -1.67 c0 -0.61 0.13 -1.16 0.4 -1.67 c0.26 -0.5 0.63 -0.93 1.11 -1.29 c0.48 -0.35 1.05 -0.63 1.7 -0.83 c0.66 -0.19 1.39 -0.29 2.18 -0.29 c0.81 0 1.54 0.11 2.21 0.34 c0.66 0.22 1.23 0.54 1.69 0.94 c0.47 0.4 0.83 0.88 1.08 1.43 s0.38 1.15 0.38 1.81 h-3.01 c0 -0.31 -0.05 -0.59 -0.15 -0.85 c-0.09 -0.27 -0.24 -0.49 -0.44 -0.68 c-0.2 -0.19 -0.45 -0.33 -0.75 -0.44 c-0.3 -0.1 -0.66 -0.16 -1.06 -0.16 c-0.39 0 -0.74 0.04 -1.03 0.13 s-0.53 0.21 -0.72 0.36 c-0.19 0.16 -0.34 0.34 -0.44 0.55 c-0.1 0.21 -0.15 0.43 -0.15 0.66 c0 0.48 0.25 0.88 0.74 1.21 c0.38 0.25 0.77 0.48 1.41 0.7 H7.39 c-0.05 -0.08 -0.11 -0.17 -0.15 -0.25 Z M21.0 12.0 v-2.0 H3.0 v2 h9.62 c0.18 0.07 0.4 0.14 0.55 0.2 c0.37 0.17 0.66 0.34 0.87 0.51 s0.35 0.36 0.43 0.57 c0.07 0.2 0.11 0.43 0.11 0.69 c0 0.23 -0.05 0.45 -0.14 0.66 c-0.09 0.2 -0.23 0.38 -0.42 0.53 c-0.19 0.15 -0.42 0.26 -0.71 0.35 c-0.29 0.08 -0.63 0.13 -1.01 0.13 c-0.43 0 -0.83 -0.04 -1.18 -0.13 s-0.66 -0.23 -0.91 -0.42 c-0.25 -0.19 -0.45 -0.44 -0.59 -0.75 s-0.25 -0.76 -0.25 -1.21 H6.4 c0 0.55 0.08 1.13 0.24 1.58 s0.37 0.85 0.65 1.21 c0.28 0.35 0.6 0.66 0.98 0.92 c0.37 0.26 0.78 0.48 1.22 0.65 c0.44 0.17 0.9 0.3 1.38 0.39 c0.48 0.08 0.96 0.13 1.44 0.13 c0.8 0 1.53 -0.09 2.18 -0.28 s1.21 -0.45 1.67 -0.79 c0.46 -0.34 0.82 -0.77 1.07 -1.27 s0.38 -1.07 0.38 -1.71 c0 -0.6 -0.1 -1.14 -0.31 -1.61 c-0.05 -0.11 -0.11 -0.23 -0.17 -0.33 H21.0 V12.0 Z")
    val bullets: ImageVector = icon("Bullets", "M4.0 10.5 c-0.83 0 -1.5 0.67 -1.5 1.5 s0.67 1.5 1.5 1.5 s1.5 -0.67 1.5 -1.5 s-0.67 -1.5 -1.5 -1.5 Z M4.0 4.5 c-0.83 0 -1.5 0.67 -1.5 1.5 S3.17 7.5 4.0 7.5 S5.5 6.83 5.5 6.0 S4.83 4.5 4.0 4.5 Z M4.0 16.5 c-0.83 0 -1.5 0.68 -1.5 1.5 s0.68 1.5 1.5 1.5 s1.5 -0.68 1.5 -1.5 s-0.67 -1.5 -1.5 -1.5 Z M7.0 19.0 h14.0 v-2.0 L7.0 17.0 v2 Z M7.0 13.0 h14.0 v-2.0 L7.0 11.0 v2 Z M7.0 5.0 v2 h14.0 L21.0 5.0 L7.0 5.0 Z")
    val numbers: ImageVector = icon("Numbers", "M2 17.0 h2 v0.5 L3.0 17.5 v1 h1 v0.5 L2 19.0 v1 h3.0 v-4.0 L2 16.0 v1 Z M3.0 8.0 h1 L4.0 4.0 L2 4.0 v1 h1 v3.0 Z M2 11.0 h1.8 L2 13.1 v0.9 h3.0 v-1.0 L3.2 13.0 L5.0 10.9 L5.0 10.0 L2 10.0 v1 Z M7.0 5.0 v2 h14.0 L21.0 5.0 L7.0 5.0 Z M7.0 19.0 h14.0 v-2.0 L7.0 17.0 v2 Z M7.0 13.0 h14.0 v-2.0 L7.0 11.0 v2 Z")
    val checklist: ImageVector = icon("Checklist", "M22.0 7.0 h-9.0 v2 h9.0 V7.0 Z M22.0 15.0 h-9.0 v2 h9.0 V15.0 Z M5.54 11.0 L2 7.46 l1.41 -1.41 l2.12 2.12 l4.24 -4.24 l1.41 1.41 L5.54 11.0 Z M5.54 19.0 L2 15.46 l1.41 -1.41 l2.12 2.12 l4.24 -4.24 l1.41 1.41 L5.54 19.0 Z")
    val heading: ImageVector = icon("Heading", "M5.0 4.0 v3.0 h5.5 v12.0 h3.0 V7.0 H19.0 V4.0 H5.0 Z")
    val indent: ImageVector = icon("Indent", "M3.0 21.0 h18.0 v-2.0 L3.0 19.0 v2 Z M3.0 8.0 v8.0 l4.0 -4.0 l-4.0 -4.0 Z M11.0 17.0 h10.0 v-2.0 L11.0 15.0 v2 Z M3.0 3.0 v2 h18.0 L21.0 3.0 L3.0 3.0 Z M11.0 9.0 h10.0 L21.0 7.0 L11.0 7.0 v2 Z M11.0 13.0 h10.0 v-2.0 L11.0 11.0 v2 Z")
    val outdent: ImageVector = icon("Outdent", "M11.0 17.0 h10.0 v-2.0 L11.0 15.0 v2 Z M3.0 12.0 l4.0 4.0 L7.0 8.0 l-4.0 4.0 Z M3.0 21.0 h18.0 v-2.0 L3.0 19.0 v2 Z M3.0 3.0 v2 h18.0 L21.0 3.0 L3.0 3.0 Z M11.0 9.0 h10.0 L21.0 7.0 L11.0 7.0 v2 Z M11.0 13.0 h10.0 v-2.0 L11.0 11.0 v2 Z")
    val alignLeft: ImageVector = icon("AlignLeft", "M15.0 15.0 L3.0 15.0 v2 h12.0 v-2.0 Z M15.0 7.0 L3.0 7.0 v2 h12.0 L15.0 7.0 Z M3.0 13.0 h18.0 v-2.0 L3.0 11.0 v2 Z M3.0 21.0 h18.0 v-2.0 L3.0 19.0 v2 Z M3.0 3.0 v2 h18.0 L21.0 3.0 L3.0 3.0 Z")
    val alignCenter: ImageVector = icon("AlignCenter", "M7.0 15.0 v2 h10.0 v-2.0 L7.0 15.0 Z M3.0 21.0 h18.0 v-2.0 L3.0 19.0 v2 Z M3.0 13.0 h18.0 v-2.0 L3.0 11.0 v2 Z M7.0 7.0 v2 h10.0 L17.0 7.0 L7.0 7.0 Z M3.0 3.0 v2 h18.0 L21.0 3.0 L3.0 3.0 Z")
    val alignRight: ImageVector = icon("AlignRight", "M3.0 21.0 h18.0 v-2.0 L3.0 19.0 v2 Z M9.0 17.0 h12.0 v-2.0 L9.0 15.0 v2 Z M3.0 13.0 h18.0 v-2.0 L3.0 11.0 v2 Z M9.0 9.0 h12.0 L21.0 7.0 L9.0 7.0 v2 Z M3.0 3.0 v2 h18.0 L21.0 3.0 L3.0 3.0 Z")
    val sort: ImageVector = icon("Sort", "M3.0 18.0 h6.0 v-2.0 L3.0 16.0 v2 Z M3.0 6.0 v2 h18.0 L21.0 6.0 L3.0 6.0 Z M3.0 13.0 h12.0 v-2.0 L3.0 11.0 v2 Z")

    /**
     * From here on, paths use the compact SVG syntax, with implicit repeated commands and no
     * spaces before signs. PathParser reads this the same as the spaced form above.
     */
    val highlight: ImageVector = icon("Highlight", "M6 14 4 12l8-8 2 2zm2 6v-2h12v2z")

    val textColor: ImageVector = icon("TextColor", "M5 19h14v2H5zM7 17 12 3l5 14h-2.2l-1.1-3H10.3l-1.1 3zm4-5h1.9L12 9.2z")

    /**
     * The name passed as the first argument only labels the ImageVector. It need not match the
     * property name, but each one here does.
     */
    val alignJustify: ImageVector = icon("AlignJustify", "M3 4h18v2H3zm0 5h18v2H3zm0 5h18v2H3zm0 5h18v2H3z")
    val image: ImageVector = icon("Image", "M21 19V5H3v14zM5 17l3.5-4.5 2.5 3 2-2.5L19 17zm3-7.5A1.5 1.5 0 1 0 8 6.5a1.5 1.5 0 0 0 0 3z")
    val camera: ImageVector = icon("Camera", "M9 4 7.5 6H4a2 2 0 0 0-2 2v10a2 2 0 0 0 2 2h16a2 2 0 0 0 2-2V8a2 2 0 0 0-2-2h-3.5L15 4zm3 13.5A4.5 4.5 0 1 1 12 8a4.5 4.5 0 0 1 0 9.5z")
    val scan: ImageVector = icon("Scan", "M3 5V3h4v2H5v2H3zm14-2h4v4h-2V5h-2zM3 17h2v2h2v2H3zm16 0h2v4h-4v-2h2zM6 8h12v8H6zm2 2v4h8v-4z")
    val mic: ImageVector = icon("Mic", "M12 15a3 3 0 0 0 3-3V6a3 3 0 0 0-6 0v6a3 3 0 0 0 3 3zm5.3-3a5.3 5.3 0 0 1-10.6 0H5a7 7 0 0 0 6 6.9V22h2v-3.1a7 7 0 0 0 6-6.9z")
    val folder: ImageVector = icon("Folder", "M3 5h7l2 2h9v12H3z")
    val table: ImageVector = icon("Table", "M3 3h18v18H3zm2 2v4h14V5zm0 6v8h4v-8zm6 0v8h8v-8z")
    val code: ImageVector = icon("Code", "M8.7 16.6 4.1 12l4.6-4.6L7.3 6 1.3 12l6 6zm6.6 0 4.6-4.6-4.6-4.6L16.7 6l6 6-6 6z")
    val highlightBlock: ImageVector = icon("HighlightBlock", "M4 4h16v16H4zm3 4v2h10V8zm0 4v2h7v-2z")
    val video: ImageVector = icon("Video", "M3 5h13v14H3zm13 5 5-3v10l-5-3z")
    val close: ImageVector = icon("Close", "M18.3 5.7 12 12l6.3 6.3-1.4 1.4L10.6 13.4 4.3 19.7l-1.4-1.4L9.2 12 2.9 5.7l1.4-1.4 6.3 6.3 6.3-6.3z")
    val removeFormat: ImageVector = icon("RemoveFormat", "M16 4H5v3h4.1l-3.6 8.4 2.2.9 4-9.3H16zm3.7 11.3-1.4-1.4-2.3 2.3-2.3-2.3-1.4 1.4 2.3 2.3-2.3 2.3 1.4 1.4 2.3-2.3 2.3 2.3 1.4-1.4-2.3-2.3z")

    /**
     * Parses the path text into path nodes and adds them as one filled path without a stroke, so
     * an outline only shows if the path traces it as a filled area. The default 24dp size equals
     * the 24-unit viewport, so one path unit draws as one dp. A drawing at a larger size scales
     * it, so 48dp makes each unit 2dp. No fill rule is passed, so the default non-zero rule
     * applies. An inner subpath leaves a hole only if it winds in the opposite direction to the
     * shape around it.
     */
    private fun icon(name: String, path: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(PathParser().parsePathString(path).toNodes(), fill = SolidColor(Color.Black))
            .build()
}
