/*
 * Runs the settings screen: it fills per-phone notification switches from appConf.phones, sends
 * switch changes and purchase restores to the server through ApiService on IO coroutines, and goes
 * back to the main thread with runOnUiThread for view, toast and dialog changes. Switch taps flow
 * into changeNotify, which flips the stored flag only on a 200 reply and then resets the switch
 * from that flag. Restore taps show a shared progress dialog, fetch purchases from BillingCore
 * and, if there are any, pass them to checkRestore. checkRestore hides the dialog and, on an "OK"
 * status, sets appConf.pro, whose observer hides the upgrade button.
 */
package com.al.parenty.views

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings.Secure
import android.util.Log
import android.view.Gravity
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.al.billing.BillingCore
import com.al.billing.PaymentResult
import com.al.parenty.R
import com.al.parenty.api.ApiClient
import com.al.parenty.api.ApiService
import com.al.parenty.conf.AppConf
import com.al.parenty.models.ChangeNotify
import com.al.parenty.models.PayloadPayment
import com.al.parenty.models.ResponseCheckRestore
import com.beust.klaxon.Klaxon
import com.onesignal.OneSignal

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

class SettingsActivity : AppCompatActivity() {
    /**
     * The three dependencies are resolved by Koin on first access; appConf is already resolved
     * during construction, because oldPro's initializer reads it.
     */
    val appConf by inject<AppConf>()
    val apiclient by inject<ApiClient>()
    val paymentModule by inject<BillingCore>()
    /**
     * Pro state is captured once, when the activity is constructed, and is never updated; the
     * observer in onCreate uses it so the upgrade button is hidden later only if the user was not
     * pro at that moment.
     */
    private var oldPro=appConf.pro.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        findViewById<ImageView>(R.id.btnSettingBack).setOnClickListener({
            super.finish()
        })
        val btnProUpgrade=findViewById<LinearLayout>(R.id.btnProUpgrade)
        btnProUpgrade.setOnClickListener({
            goToStore()
        })

        val notification1=findViewById<LinearLayout>(R.id.notification1_container)
        // Both rows start hidden, and each is shown only when appConf.phones has an entry at its
        // index: with one phone only the first row appears, and with none neither does.
        notification1.visibility=GONE
        val notification2=findViewById<LinearLayout>(R.id.notification2_container)
        notification2.visibility=GONE
        if(appConf.phones.size>=1){
            notification1.visibility=VISIBLE
            val switch1=findViewById<Switch>(R.id.switch1)
            findViewById<TextView>(R.id.switch1Text1).text=appConf.phones[0].name
            findViewById<TextView>(R.id.switch1Text2).text=appConf.phones[0].phone
            // The switch state is set before the listener is attached, so this initial state sends
            // no request; only the exact string "1" counts as on.
            switch1.isChecked=false
            if(appConf.phones[0].notification=="1")
                switch1.isChecked=true
            switch1.setOnCheckedChangeListener { _, checked ->
                // A switch put back to the stored flag after a failed request asks nothing more.
                if(checked==(appConf.phones[0].notification=="1")) return@setOnCheckedChangeListener
                // Blocking taps until changeNotify answers keeps a second request from starting
                // while the first is still running; changeNotify's final step makes the switch
                // clickable again.
                switch1.isClickable=false
                CoroutineScope(Dispatchers.IO).launch {
                    val id=appConf.phones[0].id
                    // The server toggles the flag; changeNotify then sets the switch back to the
                    // stored flag, so a failed request leaves both as they were.
                    changeNotify(id,0)
                }
            }
        }
        if(appConf.phones.size>=2){
            notification2.visibility=VISIBLE
            val switch2=findViewById<Switch>(R.id.switch2)
            findViewById<TextView>(R.id.switch2Text1).text=appConf.phones[1].name
            findViewById<TextView>(R.id.switch2Text2).text=appConf.phones[1].phone
            switch2.isChecked=false
            if(appConf.phones[1].notification=="1")
                switch2.isChecked=true
            // Same flow as the first switch, with index 1, so changeNotify updates
            // appConf.phones[1] and switch2.
            switch2.setOnCheckedChangeListener { _, checked ->
                if(checked==(appConf.phones[1].notification=="1")) return@setOnCheckedChangeListener
                switch2.isClickable=false
                CoroutineScope(Dispatchers.IO).launch {
                    val id=appConf.phones[1].id
                    changeNotify(id,1)
                }
            }
        }
        findViewById<LinearLayout>(R.id.btnPackages).setOnClickListener({
            goToStore()
        })
        findViewById<LinearLayout>(R.id.btnRestore).setOnClickListener({
            // The loader is shown on the UI thread, then fetchPurchases runs on this IO coroutine;
            // a null or empty list hides the loader at once, while a non-empty one leaves hiding
            // it to checkRestore.
            CoroutineScope(Dispatchers.IO).launch {
                // Dialogs must be shown and dismissed on the main thread
                runOnUiThread {
                    showLoader()
                }
                val purchases=paymentModule.fetchPurchases()
                if(purchases!=null && purchases.size>0){
                    CoroutineScope(Dispatchers.IO).launch {
                        checkRestore(purchases)
                    }
                }else{
                    runOnUiThread {
                        hideLoader()
                    }
                }
            }
        })
        findViewById<LinearLayout>(R.id.btnPrivacy).setOnClickListener({
            goToUrl(appConf.urlPrivacy)
        })
        findViewById<LinearLayout>(R.id.btnTerms).setOnClickListener({
            goToUrl(appConf.urlTerms)
        })
        findViewById<LinearLayout>(R.id.btnEmail).setOnClickListener({
            // The subject carries the device's ANDROID_ID, the same value shown in textID and
            // copied by btnCopyId.
            val android_id = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID)
            val i = Intent(Intent.ACTION_SEND)
            i.setType("message/rfc822")
            i.putExtra(Intent.EXTRA_EMAIL, arrayOf(appConf.email))
            i.putExtra(Intent.EXTRA_SUBJECT, "Support : $android_id")
            i.putExtra(Intent.EXTRA_TEXT, "")
            try {
                startActivity(
                    Intent.createChooser(
                        i,
                        getResources().getString(R.string.send_email)
                    )
                )
            } catch (ex: ActivityNotFoundException) {
                // When no installed app can handle the send intent, a short toast is shown instead
                // of the chooser.
                Toast.makeText(
                    this@SettingsActivity,
                    getResources().getString(R.string.no_email_client),
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
        findViewById<LinearLayout>(R.id.btnCopyId).setOnClickListener({
            val android_id = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID)
            val clipboard: ClipboardManager =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText("Copied ID", android_id)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(
                this@SettingsActivity,
                getResources().getString(R.string.deviceid_is_copied),
                Toast.LENGTH_SHORT
            ).show()
        })
        val android_id = Secure.getString(this.getContentResolver(), Secure.ANDROID_ID)
        findViewById<TextView>(R.id.textID).text="ID : $android_id"


        // The button starts visible and is hidden when the user is already pro; appConf.pro must
        // already hold a value here, since value!! throws on null.
        btnProUpgrade.visibility=VISIBLE
        if(appConf.pro.value!!){
            btnProUpgrade.visibility=GONE
        }
        // Later changes, such as postValue(true) from checkRestore, are delivered here on the main
        // thread; the button is hidden only if the user was not pro when the activity was
        // constructed, because otherwise it is already gone.
        appConf.pro.observe(this, { upgrade ->
            if (upgrade) {
                if (!oldPro!!) {
                    btnProUpgrade.visibility= GONE
                }
            }
        })
    }

    private fun goToStore() {
        // A paymentType of 0 opens StoreActivity; every other value opens StorePmActivity.
        if(appConf.paymentType==0)
            startActivity(Intent(this, StoreActivity::class.java))
        else
            startActivity(Intent(this, StorePmActivity::class.java))
    }

    /**
     * Called on an IO coroutine with the phone's id and its position, 0 or 1, in appConf.phones.
     * An IOException from the call becomes null and is handled the same way as a failed reply.
     */
    suspend fun changeNotify( phoneID:String?,index:Int){
        val params= hashMapOf<String, Any?>("deviceID" to Secure.getString(this.getContentResolver(), Secure.ANDROID_ID),"phoneID" to phoneID)

        val service= apiclient.client.create(ApiService::class.java)
        val response = try { service.changeNotify(params) } catch (e: IOException) { null }
        // Only a successful reply with status 200 and a body changes the local flag: "0" becomes
        // "1", and any other value, including "1", becomes "0".
        if (response != null && response.isSuccessful() && response.body() != null && response.code()==200) {
            val  response:ChangeNotify? = response.body()
            if(appConf.phones[index].notification=="0"){
                appConf.phones[index].notification="1"
            }else{
                appConf.phones[index].notification="0"
            }
            Log.d("debug",response.toString())
            runOnUiThread {
                Toast.makeText(this@SettingsActivity, getResources().getString(R.string.notify_is_changed), Toast.LENGTH_SHORT).show()
            }
        }
        // This runs after success, a non-200 reply or a failed request, so the switch becomes
        // tappable again either way, showing the stored flag.
        runOnUiThread {
            // Index 0 maps to switch1, and any other index maps to switch2.
            val switch=findViewById<Switch>(if(index==0) R.id.switch1 else R.id.switch2)
            switch.isChecked=appConf.phones[index].notification=="1"
            switch.isClickable=true
        }
    }

    /**
     * Called only with a non-empty list from the restore button; each PaymentResult becomes a
     * PayloadPayment, with purchaseState and purchaseTime turned into strings.
     */
    suspend fun checkRestore(purchases:MutableList<PaymentResult>){
        val data=ArrayList<PayloadPayment>()
        purchases.forEach{
            val pp=PayloadPayment(
                it.autoRenewing,
                it.developerPayload,
                it.orderId,
                it.productId,
                it.purchaseState.toString(),
                it.purchaseTime.toString(),
                it.purchaseToken,
                it.orjinalJson,
                it.signature
            )
            data.add(pp)
        }
        // The purchases go to the server as one JSON array string in the request body's "data"
        // field, together with the device's ANDROID_ID and a fixed package name.
        val params= hashMapOf<String, Any?>("deviceID" to Secure.getString(this.getContentResolver(), Secure.ANDROID_ID),"data" to Klaxon().toJsonString(data),"bundle" to "com.al.parenty")
        Log.d("alex",params.toString())
        val service= apiclient.client.create(ApiService::class.java)
        val response = try { service.checkRestore(params) } catch (e: IOException) { null }
        // The loader is hidden as soon as the request ends, whether the reply succeeded, returned
        // an error, or the call threw an IOException.
        runOnUiThread {
            hideLoader()
        }
        if (response != null && response.isSuccessful() && response.body() != null && response.code()==200) {
            val  response:ResponseCheckRestore? = response.body()
            Log.d("alex",response.toString())
            // Only a status of exactly "OK" restores pro; any other status, or a failed request,
            // ends with no message to the user.
            if(response!!.status=="OK"){
                // postValue is used because this code runs on an IO thread; the observer in
                // onCreate then hides the upgrade button on the main thread. The vip tag is also
                // sent to OneSignal for this device.
                appConf.pro.postValue(true)
                OneSignal.sendTag("vip","acik")

                runOnUiThread {
                    Toast.makeText(this@SettingsActivity, getResources().getString(R.string.restore_success), Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

    /**
     * Shared progress dialog, created by the first showLoader call and reused afterwards; it stays
     * null until then.
     */
    private var waitLoader:AlertDialog?=null

    /**
     * Builds, without showing it, a non-cancelable dialog whose content is a white horizontal row
     * holding an indeterminate spinner followed by the message; the padding values are in pixels.
     */
    private fun setProgressDialog(context: Context, message: String?): AlertDialog {
        // Creating a Linear Layout
        val llPadding = 30
        val ll = LinearLayout(context)
        ll.setOrientation(LinearLayout.HORIZONTAL)
        ll.setPadding(llPadding, llPadding, llPadding, llPadding)
        ll.setBackgroundColor(Color.WHITE)
        ll.setGravity(Gravity.CENTER)
        var llParam: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        llParam.gravity = Gravity.CENTER
        ll.setLayoutParams(llParam)

        // Creating a ProgressBar inside the layout
        val progressBar = ProgressBar(context)
        progressBar.isIndeterminate = true
        progressBar.setPadding(0, 0, llPadding, 0)
        // progressBar shares the same LayoutParams object that was given to ll; the TextView gets
        // a fresh one below.
        progressBar.layoutParams = llParam

        // Creating a TextView inside the layout
        llParam = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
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
        // The window attributes are copied and then set to wrap content, so the dialog window is
        // sized to the row.
        if (dialog.window != null) {
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.copyFrom(dialog.window?.attributes)
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
            dialog.window?.attributes = layoutParams
        }
        return dialog
    }
    /**
     * Repeated calls reuse the same dialog, so at most one loader exists for each activity
     * instance.
     */
    fun showLoader() {
        if (waitLoader == null) {
            waitLoader = setProgressDialog(this, "Please Wait")
        }
        waitLoader?.show()
    }

    fun hideLoader() {
        // Does nothing if the loader was never created; a dismissed dialog is kept and shown again
        // by the next showLoader call.
        waitLoader?.dismiss()
    }
    /**
     * The url comes from appConf (privacy or terms) and is opened by whichever app handles
     * ACTION_VIEW for it.
     */
    private fun goToUrl(url:String) {
        val uri=Uri.parse(url)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
