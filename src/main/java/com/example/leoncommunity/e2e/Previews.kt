package com.example.leoncommunity.e2e

import com.example.leoncommunity.data.Api
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

/**
 * Link previews made on this device: the page is fetched here and its Open Graph tags become the
 * card that [Chat.storePreview] keeps and a sent message carries as `lp`.
 */
internal object Previews {
    private const val PAGE_MAX = 512L * 1024   // only the head of a page is read for its tags
    private const val IMG_MAX = 200_000L       // storePreview drops larger images anyway

    private val client = Api.client.newBuilder().callTimeout(15, TimeUnit.SECONDS).build()

    // The same link pattern as Chat.sharedLinks.
    private val LINK = Regex("\\b(?:https?://|www\\.)[^\\s<>\"']+", RegexOption.IGNORE_CASE)
    private val META = Regex("<meta\\b[^>]*>", RegexOption.IGNORE_CASE)
    private val ATTR = Regex("([A-Za-z:_-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))")
    private val TITLE = Regex("<title[^>]*>([^<]*)<", RegexOption.IGNORE_CASE)
    private val ENTITY = Regex("&(#[xX][0-9A-Fa-f]{1,6}|#[0-9]{1,7}|amp|lt|gt|quot|apos|nbsp);")
    private val NAMED = mapOf("amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to " ")

    /** The first web link in [text], trailing punctuation cut off; a "www." link gets https. */
    fun firstUrl(text: String): String? {
        val raw = LINK.find(text)?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '»', '”')
            ?: return null
        return if (raw.lowercase().startsWith("www.")) "https://$raw" else raw
    }

    /**
     * The card of [url] as `{url, site, title, desc, img}` with the image inline as base64, or null
     * when the page cannot be read or has neither a title nor a description. `url` is [url] itself,
     * so the card is found again under the link that was sent.
     */
    fun fetch(url: String): JSONObject? = try {
        val page = url.toHttpUrlOrNull() ?: return null
        client.newCall(Request.Builder().url(page).header("Accept", "text/html").build()).execute().use { res ->
            val type = res.body?.contentType()
            if (!res.isSuccessful || type?.subtype?.contains("html") != true) return null
            val src = res.body!!.source()
            src.request(PAGE_MAX)
            val html = src.buffer.readString(minOf(src.buffer.size, PAGE_MAX), type.charset() ?: Charsets.UTF_8)
            // The first value of each tag wins; property= (Open Graph) and name= are read alike.
            val tags = HashMap<String, String>()
            for (m in META.findAll(html)) {
                // One of the three value forms (double, single or no quotes) matched; the others are empty.
                val a = ATTR.findAll(m.value).associate { it.groupValues[1].lowercase() to it.groupValues.drop(2).joinToString("") }
                val key = (a["property"] ?: a["name"])?.lowercase() ?: continue
                clean(a["content"])?.let { tags.putIfAbsent(key, it) }
            }
            val title = tags["og:title"] ?: clean(TITLE.find(html)?.groupValues?.get(1))
            val desc = tags["og:description"] ?: tags["description"]
            if (title == null && desc == null) return null
            val card = JSONObject().put("url", url)
                .put("site", (tags["og:site_name"] ?: res.request.url.host.removePrefix("www.")).take(200))
            title?.let { card.put("title", it.take(200)) }
            desc?.let { card.put("desc", it.take(500)) }
            // Relative image paths are taken against the page's final address, after redirects.
            tags["og:image"]?.let { res.request.url.resolve(it) }?.let { runCatching { image(it) }.getOrNull() }
                ?.let { card.put("img", Le2e.b64(it)) }
            card
        }
    } catch (_: Exception) {
        // Any network or parse failure just means no preview.
        null
    }

    /** The image at [url], or null when it is not an image or over [IMG_MAX] bytes. */
    private fun image(url: HttpUrl): ByteArray? =
        client.newCall(Request.Builder().url(url).build()).execute().use { res ->
            val body = res.body ?: return null
            if (!res.isSuccessful || body.contentType()?.type != "image" || body.contentLength() > IMG_MAX) return null
            val src = body.source()
            // One byte past the limit tells an oversized image without the length header apart.
            src.request(IMG_MAX + 1)
            if (src.buffer.size > IMG_MAX) null else src.buffer.readByteArray()
        }

    /** [s] with HTML entities decoded and blanks collapsed, or null when nothing is left. */
    private fun clean(s: String?): String? = s?.let {
        ENTITY.replace(it) { m ->
            val e = m.groupValues[1]
            val code = when {
                e.startsWith("#x") || e.startsWith("#X") -> e.drop(2).toInt(16)
                e.startsWith("#") -> e.drop(1).toInt()
                else -> return@replace NAMED.getValue(e)
            }
            if (Character.isValidCodePoint(code)) String(Character.toChars(code)) else m.value
        }.replace(Regex("\\s+"), " ").trim().ifEmpty { null }
    }
}
