/*
 * Turns HTML into a JSON array of typed blocks in one regex pass over its tags. Text between tags
 * collects in a buffer. Each block-level tag first flushes that buffer as one block of the current
 * type and then switches the type, so text is labelled by the element it appeared in.
 */
package cz.jalmevel.et_kutils.html.parser

import androidx.core.text.HtmlCompat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Převede HTML na JSON bloků pro [cz.jalmevel.et_kutils.html.utils.BlockRenderer]:
 * pole objektů {"type": "h" | "p" | "li" | "img" | "a", "text": ..., "url": ...}.
 * Nadpisy h1–h6 dávají "h", položky seznamu "li", obrázky "img" (url = src), odkazy "a" (url = href),
 * ostatní text "p". Vložené značky (b, i, span...) se zahodí, br zůstane jako konec řádku.
 */
class HTMLParser {

    fun parseToString(html: String): String {
        val blocks = JSONArray()
        val raw = StringBuilder()
        var type = "p"
        var typeBeforeLink = "p"
        var href: String? = null

        fun flush() {
            val text = HtmlCompat.fromHtml(raw.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()
            raw.setLength(0)
            // HtmlCompat decodes entities and turns the kept <br> into a line break before
            // trimming, so whitespace-only text makes no block; a null href makes org.json leave
            // out the url key.
            if (text.isNotEmpty()) blocks.put(JSONObject().put("type", type).put("text", text).put("url", href))
        }

        var last = 0
        for (tag in TAG.findAll(html)) {
            // Text before the tag goes into the buffer; the tag itself is kept only for br and for
            // matches with no name.
            raw.append(html, last, tag.range.first)
            last = tag.range.last + 1
            val closing = tag.groupValues[1] == "/"
            when (val name = tag.groupValues[2].lowercase()) {
                "h1", "h2", "h3", "h4", "h5", "h6" -> { flush(); type = if (closing) "p" else "h" }
                "li" -> { flush(); type = if (closing) "p" else "li" }
                "p", "div", "ul", "ol", "table", "tr", "blockquote" -> { flush(); type = "p" }
                "br" -> raw.append("<br>")
                "img" -> attr(tag.groupValues[3], "src")?.let { src ->
                    flush()
                    blocks.put(JSONObject().put("type", "img").put("url", src))
                }
                "a" -> if (!closing) {
                    attr(tag.groupValues[3], "href")?.let {
                        flush()
                        // Remembers the surrounding type so that </a> can return to it; a link
                        // inside a li resumes li afterwards.
                        typeBeforeLink = type
                        type = "a"
                        href = it
                    }
                } else if (type == "a") {
                    flush()
                    type = typeBeforeLink
                    href = null
                }
                else -> if (name.isEmpty()) raw.append(tag.value)
            }
        }
        raw.append(html, last, html.length)
        flush()
        return blocks.toString()
    }

    /**
     * Takes whichever of the double-quoted, single-quoted or bare alternatives matched and decodes
     * entities, so src="a?x=1&amp;y=2" yields a?x=1&y=2; an empty or missing value gives null.
     */
    private fun attr(attrs: String, name: String): String? =
        Regex("""\b$name\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""", RegexOption.IGNORE_CASE).find(attrs)
            ?.groupValues?.drop(1)?.firstOrNull { it.isNotEmpty() }
            ?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }

    companion object {
        private val TAG = Regex("""<(/?)([a-zA-Z0-9]*)([^>]*)>""")
    }
}
