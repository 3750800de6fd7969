package com.al.parenty

import com.al.billing.BillingCore
import com.al.parenty.stub.idleUntil
import com.al.parenty.stub.idleUntilQuiet
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest : AppTest() {
    val billing: BillingCore get() = GlobalContext.get().get()

    @Test
    fun withoutPlayStoreBillingStaysUnconnected() {
        openMain()
        var status: BillingCore.CONN_STATUS? = null
        CoroutineScope(Dispatchers.IO).launch { status = billing.startConnection() }
        idleUntil { status != null }
        assertEquals(BillingCore.CONN_STATUS.ERROR, status)
        assertNull(runBlocking { billing.getSubscribes(arrayListOf(appConf.productIdWeekly)) })
        assertTrue(runBlocking { billing.fetchPurchases() }.isEmpty())
        assertNull(appConf.weeklyProductDetail)
    }

    /** Hands a purchase update to BillingCore as the Play Store would. */
    fun purchased(code: Int, token: String) {
        val listener = BillingCore::class.java.getDeclaredField("purchaseUpdateListener")
            .apply { isAccessible = true }.get(billing) as PurchasesUpdatedListener
        val json = """{"orderId":"GPA.1","packageName":"com.al.parenty","productId":"com.parenty.weekly",
            "purchaseTime":1,"purchaseState":1,"purchaseToken":"$token","acknowledged":false}"""
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), listOf(Purchase(json, "sig")))
    }

    @Test
    fun aPurchaseReachesMainActivityAndTurnsProOnOnlyWhenPaid() {
        openMain()
        purchased(BillingResponseCode.USER_CANCELED, "paid")
        purchased(BillingResponseCode.OK, "unpaid")
        idleUntilQuiet(backend)
        assertFalse(appConf.pro.value!!)
        assertFalse(billing.isShowLoader.value!!)

        backend.markPaid("paid")
        answering("/api/savePayment", lost) {
            purchased(BillingResponseCode.OK, "paid")
            idleUntilQuiet(backend)
        }
        assertFalse(appConf.pro.value!!)
        purchased(BillingResponseCode.OK, "paid")
        idleUntil { appConf.pro.value!! }
    }
}
