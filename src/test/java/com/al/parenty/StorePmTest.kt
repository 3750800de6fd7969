package com.al.parenty

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import com.al.parenty.views.StorePmActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StorePmTest : AppTest() {
    /** Installs an app that views links of the given scheme. */
    fun handle(scheme: String) {
        val component = ComponentName("com.example.$scheme", "Viewer")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme(scheme)
        })
    }

    @Test
    fun subscribeCopiesTheIdAndOpensPaytoolOrElseThePaymentPage() {
        handle("https")
        appConf.paymentModuleUrl = "https://pay.example/web"
        val store = open(StorePmActivity::class.java)
        val clipboard = store.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ID : $deviceId", store.findViewById<TextView>(R.id.textID).text)

        store.findViewById<View>(R.id.btnSubscribe).performClick()
        assertEquals(deviceId, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("https://pay.example/web", shadowOf(store).nextStartedActivity.dataString)

        handle("paytool")
        store.findViewById<View>(R.id.btnSubscribe).performClick()
        assertEquals("paytool://pay/$deviceId", shadowOf(store).nextStartedActivity.dataString)

        store.findViewById<View>(R.id.btnTerms).performClick()
        assertEquals(appConf.urlTerms, shadowOf(store).nextStartedActivity.dataString)
    }
}
