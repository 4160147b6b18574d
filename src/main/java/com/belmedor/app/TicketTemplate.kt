/*
 * Turns a ticket choice (design, language, which fields to show) and the ticket content into a
 * list of drawing operations and a picture height, without touching any canvas. composeTicket
 * moves a vertical cursor y down the ticket. Each layout helper (text, pair, rule, wrapped) adds
 * ops at the current y and returns the next y, so the calls must be chained in drawing order. Text
 * measurement is passed in as a function, so wrapping follows the renderer's font metrics. paint
 * later replays the ops onto a TicketSurface, and qrModules supplies the module grid for the
 * optional QR block.
 */
package com.belmedor.app

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Compositeur pur : [TicketChoice] x [TicketBody] -> [TicketPicture].
 * Mesure du texte injectee. Chaque variante dessine via les memes primitives.
 */
fun composeTicket(
    choice: TicketChoice,
    body: TicketBody,
    width: Int,
    measure: (String, Float, Boolean) -> Float
): TicketPicture {
    // A non-blank custom footer, once trimmed, replaces the thanks line of the chosen language.
    val words = ticketWords(choice.lang)
    val thanks = choice.footer.trim().ifBlank { words.thanks }
    val ops = ArrayList<DrawOp>()
    // Cursor in pixels from the top; every branch passes it through the helpers, and its final
    // value sets the picture height.
    var y = 12f
    // Line-height multiplier applied to the font size: a 30px line advances 42px normally and
    // 34.5px in COMPACT.
    val gap = if (choice.design == TicketDesign.COMPACT) 1.15f else 1.4f

    when (choice.design) {
        TicketDesign.CLASSIQUE -> {
            // Titre (boutique) centre, date, filets, infos, code/prix, pied.
            if (choice.showShop) y = ops.text(width, y, gap, body.shop, 40f, bold = true, align = TicketAlign.CENTER)
            if (choice.showDate) y = ops.text(width, y, gap, body.whenText, 26f, false, TicketAlign.CENTER)
            y = ops.rule(width, y)
            if (choice.showCustomer) y = ops.pair(width, y, gap, words.customer, body.customer, 30f)
            if (choice.showPhone) y = ops.pair(width, y, gap, words.phone, body.phone, 30f)
            if (choice.showComment && body.comment.isNotBlank()) {
                y = ops.rule(width, y)
                y = ops.wrapped(width, measure, y, gap, body.comment, 28f, false)
            }
            if (choice.showCode || choice.showPrice) {
                y = ops.rule(width, y)
                // Code and price share the right column, with blanks dropped and the rest joined
                // by two spaces; with the code hidden only the price shows and the label stays
                // empty.
                val right = listOf(
                    if (choice.showCode) body.code else "",
                    if (choice.showPrice) body.price else ""
                ).filter { it.isNotBlank() }.joinToString("  ")
                y = ops.pair(width, y, gap, if (choice.showCode) words.code else "", right, 34f)
            }
            y = ops.rule(width, y)
            y = ops.text(width, y, gap, thanks, 36f, false, TicketAlign.CENTER)
        }

        TicketDesign.MODERNE -> {
            // Bandeau plein en tete, infos en paires, QR optionnel a droite du pied.
            val bar = 72f
            // The fill is added before the title so that replaying the ops in order paints the
            // band first and the inverted title over it.
            ops.add(DrawOp.Fill(0f, 0f, width.toFloat(), bar))
            // Uses a fixed title when the shop is hidden or blank, so the band always carries
            // text.
            val title = if (choice.showShop && body.shop.isNotBlank()) body.shop else "LOTUSPRINT"
            ops.add(DrawOp.Text(title, width / 2f, 46f, 32f, true, TicketAlign.CENTER, true))
            // Content resumes 18px under the 72px band, at y = 90, whatever the cursor's starting
            // value.
            y = bar + 18f
            if (choice.showDate) y = ops.text(width, y, gap, body.whenText, 22f, false, TicketAlign.CENTER)
            y = ops.rule(width, y, 1.5f)
            if (choice.showCustomer) y = ops.pair(width, y, gap, words.customer, body.customer, 28f)
            if (choice.showPhone) y = ops.pair(width, y, gap, words.phone, body.phone, 28f)
            if (choice.showCode || choice.showPrice) {
                val right = listOf(
                    if (choice.showCode) body.code else "",
                    if (choice.showPrice) body.price else ""
                ).filter { it.isNotBlank() }.joinToString("   ")
                // Unlike CLASSIQUE, the label falls back to the price word when the code is
                // hidden.
                y = ops.pair(width, y, gap, if (choice.showCode) words.code else words.price, right, 30f)
            }
            if (choice.showComment && body.comment.isNotBlank()) {
                y = ops.rule(width, y, 1.5f)
                y = ops.wrapped(width, measure, y, gap, body.comment, 24f, false)
            }
            y = ops.rule(width, y, 1.5f)
            // Null when the QR payload is blank or fails to encode, which selects the centered
            // thanks line below.
            val modules = qrModules(body.qr)
            if (modules != null) {
                // QR a droite, remerciement a gauche sur la meme bande.
                val (bits, n) = modules
                val module = 5f
                val size = n * module
                // Right-aligned with a 20px margin: a 21-module grid is 105px wide, so on a 384px
                // ticket it starts at x = 259.
                val qx = width - 20f - size
                ops.add(DrawOp.Qr(bits, n, qx, y, module))
                // Baseline 28px below the top of the QR; this line does not move y, which advances
                // once by the QR height plus 8px.
                ops.add(DrawOp.Text(thanks, 20f, y + 28f, 24f, false, TicketAlign.LEFT, false))
                y += size + 8f
            } else {
                y = ops.text(width, y, gap, thanks, 28f, false, TicketAlign.CENTER)
            }
        }

        TicketDesign.COMPACT -> {
            // Dense, informatif : presque tout sur une ligne, prix/code en valeur principale.
            if (choice.showShop) y = ops.text(width, y, gap, body.shop, 26f, bold = true, align = TicketAlign.CENTER)
            if (choice.showDate) y = ops.text(width, y, gap, body.whenText, 18f, false, TicketAlign.CENTER)
            if (choice.showCustomer) y = ops.pair(width, y, gap, words.customer, body.customer, 22f)
            if (choice.showPhone) y = ops.pair(width, y, gap, words.phone, body.phone, 22f)
            if (choice.showCode || choice.showPrice)
                // Here the code takes the label slot and the price the bold value slot; with the
                // code hidden, the price word becomes the label.
                y = ops.pair(width, y, gap, if (choice.showCode) body.code else words.price,
                    if (choice.showPrice) body.price else "", 24f)
            // No blank check is needed: wrapped yields no lines for blank text and leaves y
            // unchanged.
            if (choice.showComment)
                y = ops.wrapped(width, measure, y, gap, body.comment, 20f, false)
            y = ops.text(width, y, gap, thanks, 20f, false, TicketAlign.CENTER)
        }

        TicketDesign.GROS_CODE -> {
            // Code ultra-dominant.
            if (choice.showShop) y = ops.text(width, y, gap, body.shop, 24f, bold = true, align = TicketAlign.CENTER)
            if (choice.showDate) y = ops.text(width, y, gap, body.whenText, 18f, false, TicketAlign.CENTER)
            if (choice.showCode && body.code.isNotBlank())
                // The code is drawn at 76px, the largest size in any design.
                y = ops.text(width, y, gap, body.code, 76f, bold = true, align = TicketAlign.CENTER)
            if (choice.showPrice)
                y = ops.text(width, y, gap, body.price, 46f, bold = true, align = TicketAlign.CENTER)
            if (choice.showCustomer)
                y = ops.text(width, y, gap, body.customer, 26f, false, TicketAlign.CENTER)
            if (choice.showPhone)
                y = ops.text(width, y, gap, body.phone, 26f, false, TicketAlign.CENTER)
            if (choice.showComment)
                y = ops.wrapped(width, measure, y, gap, body.comment, 22f, false)
            y = ops.text(width, y, gap, thanks, 22f, false, TicketAlign.CENTER)
        }
    }

    // Adds 18px of bottom padding, then clamps to 48..900px: y = 30 gives 48, and y = 1000 gives
    // 900.
    val total = (y + 18f).toInt().coerceIn(48, 900)
    return TicketPicture(width, total, ops)
}

/**
 * Each language supplies the five labels in TicketWords order: customer, phone, code, price,
 * thanks.
 */
fun ticketWords(lang: TicketLang): TicketWords = when (lang) {
    TicketLang.FR -> TicketWords("Client", "Tel.", "Code", "Prix", "Merci !")
    TicketLang.EN -> TicketWords("Customer", "Phone", "Code", "Price", "Thank you!")
    TicketLang.KM -> TicketWords(
        "\u17a2\u178f\u17b7\u1790\u17b7\u1787\u1793",
        "\u179b\u17c1\u1781\u1791\u17bc\u179a\u179f\u1796\u17d2\u1791",
        "\u1780\u17bc\u178a",
        "\u178f\u1798\u17d2\u179b\u17c3",
        "\u179f\u17bc\u1798\u17a2\u179a\u1782\u17bb\u178e!"
    )
    TicketLang.MG -> TicketWords("Mpanjifa", "Finday", "Kaody", "Vidiny", "Misaotra!")
}

// --- motifs de mise en page ---------------------------------------------------------

private fun MutableList<DrawOp>.text(
    width: Int, y0: Float, gap: Float, text: String, sizePx: Float,
    bold: Boolean = false, align: TicketAlign, inverted: Boolean = false
): Float {
    // Blank text draws nothing and keeps y, so hidden or empty fields leave no gap.
    if (text.isBlank()) return y0
    // Left and right alignments sit 16px inside the edges; center uses the middle of the width.
    val x = when (align) { TicketAlign.CENTER -> width / 2f; TicketAlign.RIGHT -> width - 16f; TicketAlign.LEFT -> 16f }
    // The baseline is one font size below the cursor, so the glyphs fill the band under it.
    add(DrawOp.Text(text, x, y0 + sizePx, sizePx, bold, align, inverted))
    // Advances by sizePx * gap: 40px with gap 1.4 moves y by 56.
    return y0 + sizePx * gap
}

/** Ligne label a gauche + valeur a droite. */
private fun MutableList<DrawOp>.pair(width: Int, y0: Float, gap: Float, label: String, value: String, sizePx: Float): Float {
    // The row is skipped only when both sides are blank; either side alone still takes a full
    // line.
    if (label.isBlank() && value.isBlank()) return y0
    if (label.isNotBlank()) add(DrawOp.Text(label, 16f, y0 + sizePx, sizePx, false, TicketAlign.LEFT, false))
    if (value.isNotBlank()) add(DrawOp.Text(value, width - 16f, y0 + sizePx, sizePx, true, TicketAlign.RIGHT, false))
    return y0 + sizePx * gap
}

private fun MutableList<DrawOp>.rule(width: Int, y0: Float, thickness: Float = 2f): Float {
    // The rule is drawn 4px below the cursor between the 16px margins; the advance is a fixed 14px
    // whatever the thickness.
    add(DrawOp.Rule(16f, width - 16f, y0 + 4f, thickness))
    return y0 + 14f
}

private fun MutableList<DrawOp>.wrapped(
    width: Int, measure: (String, Float, Boolean) -> Float,
    y0: Float, gap: Float, text: String, sizePx: Float, bold: Boolean
): Float {
    var y = y0
    // The usable width is width minus 32px, the two 16px margins that text uses.
    for (line in wrapTicket(text, sizePx, bold, width - 32f, measure)) {
        y = this.text(width, y, gap, line, sizePx, bold, TicketAlign.LEFT, false)
    }
    return y
}

/** Decoupe en lignes qui tiennent dans [maxWidth] (mots, avec repli mot long), 8 lignes au plus. */
fun wrapTicket(
    text: String, size: Float, bold: Boolean, maxWidth: Float,
    measure: (String, Float, Boolean) -> Float
): List<String> {
    val lines = ArrayList<String>()
    // Each newline-separated paragraph wraps on its own; blank paragraphs are dropped rather than
    // kept as empty lines.
    for (raw in text.split('\n')) {
        var rest = raw.trim()
        if (rest.isEmpty()) continue
        // The 8-line cap counts lines across all paragraphs, so text past the eighth line is not
        // returned.
        while (rest.isNotEmpty() && lines.size < 8) {
            // lo starts at 1, so each line takes at least one character even when that character
            // is wider than maxWidth; this guarantees the loop ends.
            var lo = 1
            var hi = rest.length
            // A remainder that fits whole becomes the last line of this paragraph.
            if (measure(rest, size, bold) <= maxWidth) { lines += rest; break }
            // Plus long prefixe qui tient (>= 1 caractere), par dichotomie.
            while (lo < hi) {
                // Rounds the midpoint up so that lo = mid always moves lo forward; rounding down
                // could loop forever when hi = lo + 1.
                val mid = (lo + hi + 1) / 2
                if (measure(rest.substring(0, mid), size, bold) <= maxWidth) lo = mid else hi = mid - 1
            }
            val head = rest.substring(0, lo)
            val breakAt = head.lastIndexOf(' ')
            // Breaks at the last space inside the fitting prefix; with no space past index 0, the
            // word is cut at lo. For example, "hello world foo" with 13 characters fitting gives
            // "hello world", then "foo".
            val take = if (breakAt > 0 && lo < rest.length) breakAt else lo
            lines += rest.substring(0, take).trimEnd()
            // Leading spaces are trimmed so the next line does not start with the break space.
            rest = rest.substring(take).trimStart()
        }
    }
    return lines
}

/** Applique les primitives sur une surface de dessin. */
fun TicketPicture.paint(surface: TicketSurface) {
    // Ops are replayed in list order, so later ops paint over earlier ones.
    for (op in ops) when (op) {
        is DrawOp.Text -> surface.text(op)
        is DrawOp.Fill -> surface.fill(op)
        is DrawOp.Rule -> surface.rule(op)
        is DrawOp.Qr -> surface.qr(op)
    }
}

/** Encode un payload en grille de modules QR pour [DrawOp.Qr]. Null si echec/vide. */
fun qrModules(payload: String): Pair<BooleanArray, Int>? {
    // A blank or whitespace-only payload returns null before any encoding.
    if (payload.trim().isBlank()) return null
    // Any exception from encoding, such as a payload too long for a QR code, ends in null.
    return try {
        // A requested size of 0x0 with margin 0 gives the bare grid at one cell per module, so the
        // matrix width equals the module count n.
        val matrix = QRCodeWriter().encode(
            payload.trim(), BarcodeFormat.QR_CODE, 0, 0,
            hashMapOf(EncodeHintType.MARGIN to 0)
        )
        val n = matrix.width
        val bits = BooleanArray(n * n)
        // Row-major flattening: module (x, y) is stored at y * n + x, and true marks a dark
        // module.
        for (y in 0 until n) for (x in 0 until n) bits[y * n + x] = matrix[x, y]
        bits to n
    } catch (_: Exception) { null }
}
