package com.al.parenty

import java.util.Locale
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalizationTest : AppTest() {
    val locale: Locale = Locale.getDefault()

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    @Test
    fun textsLoadInTheDeviceLanguageWithEnglishAsFallback() {
        val texts = GlobalContext.get().get<Localization>()
        assertEquals("", texts.getText("welcome"))
        texts.loadFromServer()
        val name = hashMapOf("name" to "Ali")

        Locale.setDefault(Locale("tr", "TR"))
        assertEquals("Merhaba Ali", texts.getText("welcome", name))
        Locale.setDefault(Locale.FRANCE)
        assertEquals("Hello Ali", texts.getText("welcome", name))
        assertEquals("Hello {{name}}", texts.getText("welcome"))
        assertEquals("", texts.getText("missing"))
    }

    @Test
    fun aFailedLoadLeavesEveryTextEmpty() {
        System.setProperty("parenty.lang.url", backend.server.url("/missing.json").toString())
        val texts = Localization(OkHttpClient())
        texts.loadFromServer()
        assertEquals("", texts.getText("welcome"))
        backend.server.shutdown()
        texts.loadFromServer()
        assertEquals("", texts.getText("welcome"))
    }
}
