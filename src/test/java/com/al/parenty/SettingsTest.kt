package com.al.parenty

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.al.billing.PaymentResult
import com.al.parenty.stub.idleUntil
import com.al.parenty.stub.idleUntilQuiet
import com.al.parenty.views.SettingsActivity
import com.al.parenty.views.StoreActivity
import com.al.parenty.views.StorePmActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

fun purchase(token: String) = PaymentResult("com.al.parenty", false, "GPA.1", "com.parenty.weekly", "", 1L, 0, token, true, "sig", "{}")

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    fun openSettings(): SettingsActivity {
        openMain()
        return open(SettingsActivity::class.java)
    }

    @Test
    fun notificationSwitchFlipsTheFlagOnTheBackendAndInAppConf() {
        addPhone("+15550101", "Ann")
        val settings = openSettings()
        val switch1 = settings.findViewById<Switch>(R.id.switch1)
        assertEquals("Ann", settings.findViewById<TextView>(R.id.switch1Text1).text)
        assertTrue(switch1.isChecked)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.notification2_container).visibility)

        switch1.performClick()
        idleUntil { switch1.isClickable }
        assertEquals("0", backend.phonesOf(deviceId).single().notification)
        assertEquals("0", appConf.phones[0].notification)
        assertEquals("Notification setting changed", ShadowToast.getTextOfLatestToast())

        // A lost connection changes nothing and leaves the switch tappable.
        answering("/api/changeNotify", lost) {
            switch1.performClick()
            idleUntil { switch1.isClickable }
        }
        assertEquals("0", backend.phonesOf(deviceId).single().notification)
        assertEquals("0", appConf.phones[0].notification)
    }

    @Test
    fun restoreWithoutPurchasesClosesTheLoaderAndACheckTurnsProOnOnlyWhenPaid() {
        val settings = openSettings()
        settings.findViewById<View>(R.id.btnRestore).performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertFalse(appConf.pro.value!!)

        runBlocking { settings.checkRestore(mutableListOf(purchase("unpaid"))) }
        idleUntilQuiet(backend)
        assertFalse(appConf.pro.value!!)

        backend.markPaid("paid")
        answering("/api/checkRestore", lost) { runBlocking { settings.checkRestore(mutableListOf(purchase("paid"))) } }
        assertFalse(appConf.pro.value!!)

        runBlocking { settings.checkRestore(mutableListOf(purchase("paid"))) }
        idleUntil { appConf.pro.value!! }
        assertEquals(View.GONE, settings.findViewById<View>(R.id.btnProUpgrade).visibility)
        assertEquals("Purchases restored", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyIdSupportMailAndUpgrade() {
        val settings = openSettings()
        assertEquals("ID : $deviceId", settings.findViewById<TextView>(R.id.textID).text)
        settings.findViewById<View>(R.id.btnCopyId).performClick()
        val clipboard = settings.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(deviceId, clipboard.primaryClip!!.getItemAt(0).text)

        settings.findViewById<View>(R.id.btnEmail).performClick()
        val chooser = shadowOf(settings).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertArrayEquals(arrayOf("contact@mail.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Support : $deviceId", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // With no e-mail client the chooser cannot start.
        shadowOf(app).checkActivities(true)
        settings.findViewById<View>(R.id.btnEmail).performClick()
        assertEquals("No e-mail client is installed", ShadowToast.getTextOfLatestToast())
        shadowOf(app).checkActivities(false)

        settings.findViewById<View>(R.id.btnProUpgrade).performClick()
        assertEquals(StoreActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        appConf.paymentType = 1
        settings.findViewById<View>(R.id.btnPackages).performClick()
        assertEquals(StorePmActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }
}
