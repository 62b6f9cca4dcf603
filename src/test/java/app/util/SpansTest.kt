package app.util

import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import android.content.Context
import com.google.crypto.tink.shaded.protobuf.Diagnostics
import io.flutter.view.LocaleStringAttribute
import io.flutter.view.StringAttribute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SpansTest {
    private fun text(text: String?, url: String?, locale: String?) = KeyStateHolder().apply {
        first = text
        second = listOf(StringAttribute(0, 5, StringAttribute.StringAttributeType.SPELLOUT), LocaleStringAttribute(6, 11, "en-US"))
        third = locale
        fourth = url
    }.toSpannableString()

    @Test
    fun buildsAccessibilitySpans() {
        val spans = text("Total pedido", "https://totem.example/pedido", "pt-BR")!!
        fun range(span: Any) = listOf(spans.getSpanStart(span), spans.getSpanEnd(span))
        assertEquals(listOf(0, 5), range(spans.getSpans(0, 12, TtsSpan::class.java).single()))
        val locales = spans.getSpans(0, 12, LocaleSpan::class.java).associate { it.locale!!.toLanguageTag() to range(it) }
        assertEquals(mapOf("en-US" to listOf(6, 11), "pt-BR" to listOf(0, 12)), locales)
        val url = spans.getSpans(0, 12, URLSpan::class.java).single()
        assertEquals("https://totem.example/pedido" to listOf(0, 12), url.url to range(url))

        assertNull(text(null, "https://totem.example", "pt-BR"))
        val plain = text("Total pedido", "", "")!!
        assertEquals(0, plain.getSpans(0, 12, URLSpan::class.java).size)
        assertEquals(1, plain.getSpans(0, 12, LocaleSpan::class.java).size)
    }

    @Test
    fun engineLibraryLiesInTheAppsLibFolder() {
        val context = RuntimeEnvironment.getApplication()
        val file = KeyStateHolder(7).getLibraryFile(context)
        assertEquals(File(context.getDir("lib", Context.MODE_PRIVATE), "libflutter.so"), file)
        assertThrows(ClassCastException::class.java) { KeyStateHolder(0).getLibraryFile(context) }
    }

    @Test
    fun logsFormattedMessagesOnlyWithALogger() {
        ShadowLog.clear()
        KeyStateHolder().logFormatted("total %.2f", 12.5)
        assertEquals(0, ShadowLog.getLogsForTag("flutter").size)
        KeyStateHolder().apply { fourth = Diagnostics() }.logFormatted("total %.2f itens %d", 12.5, 3)
        assertEquals("total 12.50 itens 3", ShadowLog.getLogsForTag("flutter").single().msg)
    }
}
