/*
 * Shows a subscription store where the user picks a weekly or monthly plan, starts a purchase
 * through the injected billing module, or restores earlier purchases by sending them to a backend.
 * Product ids, prices and the pro flag live in the shared AppConf. The billing module's
 * isShowLoader LiveData and the restore flow both drive one cached progress dialog. A restore
 * reads purchases on an IO coroutine and serializes them in checkRestore; a backend status of "OK"
 * posts true to appConf.pro, whose observer then closes the screen if oldPro was false.
 */
package com.al.parenty.views

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.al.billing.BillingCore
import com.al.billing.PaymentResult
import com.al.parenty.R
import com.al.parenty.api.ApiClient
import com.al.parenty.api.ApiService
import com.al.parenty.components.StoreButton
import com.al.parenty.conf.AppConf
import com.al.parenty.models.PayloadPayment
import com.beust.klaxon.Klaxon
import com.onesignal.OneSignal

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

class StoreActivity : AppCompatActivity() {

    /**
     * Koin's inject is lazy, so each dependency is resolved on first access; appConf is first read
     * by the oldPro initializer while the activity is being constructed.
     */
    val paymentModule by inject<BillingCore>()
    val apiclient by inject<ApiClient> ()
    val appConf by inject<AppConf>()
    /**
     * Built once by showLoader and kept; hideLoader only dismisses it, so later calls show the
     * same dialog again.
     */
    private var waitLoader: AlertDialog? = null
    // Pro state when the store was opened; the store closes itself only when pro turns on afterwards
    private var oldPro: Boolean? = appConf.pro.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store)

        findViewById<TextView>(R.id.btnClose).setOnClickListener {
            finish()
        }

        // Neither button is marked selected here, so the subscribe handler buys the weekly plan
        // unless the monthly button was tapped.
        val btnWeekly = findViewById<StoreButton>(R.id.pay_weekly)
        val btnMonthly = findViewById<StoreButton>(R.id.pay_monthly)

        btnWeekly.setOnClickListener {
            btnWeekly.isSelectedButton = true
            btnMonthly.isSelectedButton = false
        }
        // The label is cleared first and filled only when the product detail has already been
        // loaded, so a missing detail leaves an empty price.
        btnWeekly.price = ""
        appConf.weeklyProductDetail?.let {
            btnWeekly.price = it.price
        }

        btnMonthly.setOnClickListener {
            btnWeekly.isSelectedButton = false
            btnMonthly.isSelectedButton = true
        }
        btnMonthly.price = ""
        appConf.monthlyProductDetail?.let {
            btnMonthly.price = it.price
        }

        findViewById<RelativeLayout>(R.id.btnSubscribe).setOnClickListener {
            // Both details must be present, even though only one sku is bought.
            if (appConf.weeklyProductDetail == null || appConf.monthlyProductDetail ==null) {
                Toast.makeText(this, "Store Loading Problem! Please try Later..", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Example: after tapping the monthly button, isSelectedButton is true there and
            // productIdMonthly is used; with no tap, or after tapping weekly, productIdWeekly
            // stays.
            var sku = appConf.productIdWeekly
            if(btnMonthly.isSelectedButton){
                sku=appConf.productIdMonthly
            }
            // The purchase runs in a new IO scope that is not tied to this activity's lifecycle.
            CoroutineScope(Dispatchers.IO).launch {
                paymentModule.requestSubscribe(this@StoreActivity,sku)
            }
        }

        findViewById<TextView>(R.id.btnRestore).setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch {
                // The dialog is a view, so it is shown through runOnUiThread from the IO
                // coroutine.
                runOnUiThread { showLoader() }
                val purchases = paymentModule.fetchPurchases()
                // With a null or empty list the loader is hidden here and nothing is sent;
                // otherwise checkRestore hides it after the network call.
                if(purchases != null && purchases.size > 0) {
                    CoroutineScope(Dispatchers.IO).launch {
                        checkRestore(purchases)
                    }
                } else {
                    runOnUiThread { hideLoader() }
                }
            }


        }
        findViewById<TextView>(R.id.btnTerms).setOnClickListener {
            goToUrl(appConf.urlTerms)
        }
        findViewById<TextView>(R.id.btnPrivacy).setOnClickListener {
            goToUrl(appConf.urlPrivacy)
        }
        // Observing with this activity as owner stops updates once it is destroyed.
        paymentModule
            .isShowLoader
            .observe(this){ loader ->
                if(loader)
                    showLoader()
                else
                    hideLoader()
            }

        appConf
            .pro
            .observe(this) { isPro ->
                if (isPro &&
                    !oldPro!!
                ) {
                    closeActivity()
                }
            }
    }

    private fun closeActivity(){
        super.finish()
    }
    suspend fun checkRestore(purchases: List<PaymentResult>){
        val productList = mutableListOf<PayloadPayment>()
        // Each purchase maps field by field into PayloadPayment; state and time become strings, so
        // a state of 1 is sent as "1".
        purchases.forEach { purchase ->
            productList.add(PayloadPayment(
                purchase.autoRenewing,
                purchase.developerPayload,
                purchase.orderId,
                purchase.productId,
                "${purchase.purchaseState}",
                "${purchase.purchaseTime}",
                purchase.purchaseToken,
                purchase.orjinalJson,
                purchase.signature
            ))
        }
        // The whole list becomes one JSON string, sent as the value of the "data" field.
        val jsonArray = Klaxon().toJsonString(productList)



        // The device is identified by its ANDROID_ID, and the bundle name is fixed.
        val params = hashMapOf<String, Any?>(
            "deviceID" to Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID),
            "data" to jsonArray,
            "bundle" to "com.al.parenty"
        )


        Log.d("devlog", "${params.keys}")
        val service = apiclient.client.create(ApiService::class.java)
        // Only an IOException is caught; it yields null, which takes the same path as a failed
        // response.
        val res = try { service.checkRestore(params) } catch (e: IOException) { null }
        // The loader is hidden once the call returns or fails, before the result is checked, so it
        // goes away whether the restore succeeded or not.
        runOnUiThread{ hideLoader() }
        // Pro is granted only for a successful 200 response with a body whose status is "OK";
        // every other outcome leaves pro unchanged and shows no message.
        if (res != null && res.isSuccessful && res.body() != null) {
            if(res.code() == 200 && res.body() != null){
                val result = res.body()!!
                Log.d("devlog", "$result")
                if(result.status == "OK"){
                    // postValue is needed because this runs off the main thread; the pro observer
                    // then closes the store.
                    appConf.pro.postValue(true)
                    OneSignal.sendTag("vip", "acik")
                }
            }
        }
    }

    /**
     * Builds a horizontal row of an indeterminate spinner and a message inside a dialog that
     * cannot be cancelled, so back presses don't dismiss it while a request runs.
     */
    private fun setProgressDialog(context: Context, message: String): AlertDialog {
        val llPadding = 30
        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.HORIZONTAL
        ll.setPadding(llPadding, llPadding, llPadding, llPadding)
        ll.setBackgroundColor(Color.WHITE)
        ll.gravity = Gravity.CENTER
        var llParam = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        llParam.gravity = Gravity.CENTER
        ll.layoutParams = llParam
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        // The 30-pixel right padding separates the spinner from the text.
        progressBar.setPadding(0, 0, llPadding, 0)
        progressBar.layoutParams = llParam
        // The text gets its own LayoutParams instance instead of sharing the spinner's.
        llParam = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        llParam.gravity = Gravity.CENTER
        val tvText = TextView(context)
        tvText.text = message
        tvText.setTextColor(Color.BLACK)
        tvText.textSize = 20f
        tvText.layoutParams = llParam
        ll.addView(progressBar)
        ll.addView(tvText)
        val builder = AlertDialog.Builder(context)
        builder.setCancelable(false)
        builder.setView(ll)
        val dialog = builder.create()
        val window = dialog.window
        // The window's attributes are copied and resized to wrap content, so the dialog fits the
        // row rather than the default width.
        if (window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window?.attributes)
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            dialog.window?.attributes = layoutParams
        }
        return dialog
    }
    fun showLoader() {
        if (waitLoader == null) {
            waitLoader = setProgressDialog(this, "Please Wait")
        }
        waitLoader?.show()
    }
    fun hideLoader() {
        waitLoader?.dismiss()
    }
    /**
     * Opens the URL with an ACTION_VIEW intent, leaving it to whatever app handles that link.
     */
    private fun goToUrl (url: String) {
        val uriUrl: Uri = Uri.parse(url)
        val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
        startActivity(launchBrowser)
    }
}
