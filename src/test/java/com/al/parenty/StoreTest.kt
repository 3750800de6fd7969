package com.al.parenty

import android.view.View
import android.widget.TextView
import com.al.billing.BillingCore
import com.al.billing.ProductResult
import com.al.parenty.components.StoreButton
import com.al.parenty.stub.idleUntil
import com.al.parenty.views.StoreActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreTest : AppTest() {
    @Test
    fun subscribeWithoutDetailsToastsAndTheButtonsSwapTheirStyle() {
        val store = open(StoreActivity::class.java)
        val weekly = store.findViewById<StoreButton>(R.id.pay_weekly)
        val monthly = store.findViewById<StoreButton>(R.id.pay_monthly)
        // No product detail is set in appConf here, so the price stays empty and subscribing can
        // only show the loading-problem toast.
        assertEquals("", weekly.findViewById<TextView>(R.id.textPrice).text)
        store.findViewById<View>(R.id.btnSubscribe).performClick()
        assertEquals("Store Loading Problem! Please try Later..", ShadowToast.getTextOfLatestToast())

        // Weekly is the selected button when the store opens; clicking monthly moves the selection
        // to it.
        assertTrue(weekly.isSelectedButton)
        monthly.performClick()
        assertFalse(weekly.isSelectedButton)
        assertTrue(monthly.isSelectedButton)
        // The selected button's header is white and the other one's takes store_button_active.
        assertEquals(android.graphics.Color.WHITE, monthly.findViewById<TextView>(R.id.header).currentTextColor)
        assertEquals(store.getColor(R.color.store_button_active), weekly.findViewById<TextView>(R.id.header).currentTextColor)
    }

    @Test
    fun pricesComeFromAppConf() {
        // The details are set before open(), so the store shows these prices once it is open.
        appConf.weeklyProductDetail = ProductResult("com.parenty.weekly", "$1.99", 1990000, "USD", "Weekly", "")
        appConf.monthlyProductDetail = ProductResult("com.parenty.monthly", "$4.99", 4990000, "USD", "Monthly", "")
        val store = open(StoreActivity::class.java)
        assertEquals("$1.99", store.findViewById<StoreButton>(R.id.pay_weekly).findViewById<TextView>(R.id.textPrice).text)
        assertEquals("$4.99", store.findViewById<StoreButton>(R.id.pay_monthly).findViewById<TextView>(R.id.textPrice).text)
    }

    @Test
    fun billingDrivesTheLoaderAndAPaidRestoreClosesTheStore() {
        val store = open(StoreActivity::class.java)
        val billing = GlobalContext.get().get<BillingCore>()
        billing.isShowLoader.postValue(true)
        // postValue delivers on the main looper, so the dialog only shows or hides after the
        // looper has run.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        billing.isShowLoader.postValue(false)
        idleUntil { !ShadowDialog.getLatestDialog().isShowing }

        // The backend answers OK to a restore only when a listed purchase token has been marked
        // paid.
        backend.markPaid("paid")
        // While /api/checkRestore is answered with lost, a paid token must still leave pro false.
        answering("/api/checkRestore", lost) { runBlocking { store.checkRestore(listOf(purchase("paid"))) } }
        assertFalse(appConf.pro.value!!)
        // This call reaches the backend, which finds the token paid, so pro is set and the store
        // finishes.
        runBlocking { store.checkRestore(listOf(purchase("paid"))) }
        idleUntil { store.isFinishing }
        assertTrue(appConf.pro.value!!)
    }
}
