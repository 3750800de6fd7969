package com.al.parenty.views

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.al.billing.BillingCore
import com.al.billing.PaymentResult
import com.al.billing.interfaces.BillingHandler
import com.al.parenty.Localization
import com.al.parenty.R
import com.al.parenty.adapter.ViewPagerFragmentAdapter
import com.al.parenty.api.ApiClient
import com.al.parenty.api.ApiService
import com.al.parenty.conf.AppConf
import com.al.parenty.fragments.StatsFragment
import com.al.parenty.models.PayloadPayment
import com.beust.klaxon.Klaxon
import com.onesignal.OneSignal

import java.io.IOException
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

class MainActivity : AppCompatActivity(), BillingHandler {
    val apiclient by inject<ApiClient>()
    val appConf by inject<AppConf>()
    val paymentModule by inject<BillingCore>()
    val localization by inject<Localization>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<TextView>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        paymentModule.setListener(this)
        CoroutineScope(Dispatchers.IO).launch {
            localization.loadFromServer()
        }
        CoroutineScope(Dispatchers.IO).launch {
            if (paymentModule.startConnection() == BillingCore.CONN_STATUS.SUCCSESS) {
                val ids = arrayListOf(appConf.productIdWeekly, appConf.productIdMonthly, appConf.productIdMonthly3)
                paymentModule.getSubscribes(ids)?.forEach {
                    when (it.productId) {
                        appConf.productIdWeekly -> appConf.weeklyProductDetail = it
                        appConf.productIdMonthly -> appConf.monthlyProductDetail = it
                        appConf.productIdMonthly3 -> appConf.months3ProductDetail = it
                    }
                }
            }
        }
        CoroutineScope(Dispatchers.IO).launch {
            val response = try { apiclient.client.create(ApiService::class.java).init(deviceData()) } catch (e: IOException) { null }
            if (response != null && response.isSuccessful && response.body() != null) {
                val props = response.body()!!.props
                appConf.parentMode = props.parentMode
                appConf.review = props.review
                appConf.parentModeInUS = props.parentModeInUS
                appConf.paymentType = props.paymentType
                appConf.paymentModuleUrl = props.paymentModuleUrl
            }
            loadPhones()
        }
    }

    private fun deviceId(): String? = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    /**
     * The device fields that every request of this screen sends.
     */
    private fun deviceData(): HashMap<String, Any?> = hashMapOf(
        "deviceID" to deviceId(),
        "dil" to Locale.getDefault().language,
        "bundle" to "com.al.parenty",
        "country" to Locale.getDefault().country,
        "timeZone" to TimeZone.getDefault().id
    )

    /**
     * Fetches the phones, then shows one page each; a single empty page when there are none.
     */
    suspend fun loadPhones() {
        val response = try { apiclient.client.create(ApiService::class.java).myPhones(deviceData()) } catch (e: IOException) { null }
        if (response != null && response.isSuccessful && response.body() != null) {
            appConf.phones = response.body()!!.phones
        }
        runOnUiThread {
            val adapter = ViewPagerFragmentAdapter(supportFragmentManager, lifecycle)
            for (i in 0 until maxOf(1, appConf.phones.size)) {
                adapter.addFragment(StatsFragment.newInstance(i))
            }
            findViewById<ViewPager2>(R.id.viewPager).adapter = adapter
        }
    }

    suspend fun deletePhone(id: String) {
        val params = hashMapOf<String, Any?>(
            "deviceID" to deviceId(),
            "phoneID" to id
        )
        val response = try { apiclient.client.create(ApiService::class.java).deletePhone(params) } catch (e: IOException) { null }
        if (response != null && response.isSuccessful && response.body() != null && response.code() == 200) {
            loadPhones()
        }
    }

    /**
     * Acknowledges each new purchase and has the server check them, as a restore does.
     */
    override fun onPurchaseProduct(paymentResult: ArrayList<PaymentResult>) {
        paymentResult.filter { !it.acknowledged }.forEach { paymentModule.acknowledgePurchase(it.purchaseToken) }
        val data = paymentResult.map {
            PayloadPayment(it.autoRenewing, it.developerPayload, it.orderId, it.productId, "${it.purchaseState}",
                "${it.purchaseTime}", it.purchaseToken, it.orjinalJson, it.signature)
        }
        val params = hashMapOf<String, Any?>(
            "deviceID" to deviceId(),
            "data" to Klaxon().toJsonString(data),
            "bundle" to "com.al.parenty"
        )
        CoroutineScope(Dispatchers.IO).launch {
            val response = try { apiclient.client.create(ApiService::class.java).savePayment(params) } catch (e: IOException) { null }
            if (response != null && response.isSuccessful && response.body() != null && response.body()!!.status == "OK") {
                appConf.pro.postValue(true)
                OneSignal.sendTag("vip", "acik")
            }
        }
    }

    // BillingCore has already hidden the loader; there is nothing more to undo.
    override fun onPurchaseError() {
    }
}
