/*
 * Shows a subscription screen that displays the device's Android ID and lets the user copy it,
 * subscribe, or open the terms and privacy pages. Subscribing copies the ID to the clipboard, then
 * tries a paytool deep link that carries the ID. If no activity resolves that link, it opens the
 * configured payment web page instead. The URLs come from an AppConf injected by Koin, and every
 * web link goes through goToUrl.
 */
package com.al.parenty.views

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.al.parenty.R
import com.al.parenty.conf.AppConf

import org.koin.android.ext.android.inject

class StorePmActivity : AppCompatActivity() {
    /**
     * Koin resolves this lazily on first access, which happens only when the user taps subscribe
     * (and the fallback is needed), terms or privacy.
     */
    val appConf: AppConf by inject()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_pm)

        findViewById<TextView>(R.id.btnClose).setOnClickListener {
            this.finish()
        }
        findViewById<RelativeLayout>(R.id.btnSubscribe).setOnClickListener {
            val deviceId = Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID)
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("Copied ID", deviceId)
            clipboardManager.setPrimaryClip(clipData)
            val paymentRequest = "paytool://pay/$deviceId"
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse(paymentRequest)
            )
            // resolveActivity returns null when no installed activity matches the intent, and
            // calling startActivity in that case would throw.
            if(intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                // No app handles the paytool scheme, open the web payment page instead
                goToUrl(appConf.paymentModuleUrl)
            }
        }

        findViewById<TextView>(R.id.btnTerms).setOnClickListener {
            goToUrl(appConf.urlTerms)
        }
        findViewById<TextView>(R.id.btnPrivacy).setOnClickListener {
            goToUrl(appConf.urlPrivacy)
        }

        // The label is filled once at creation, while the copy button below reads the ID again on
        // each tap.
        val textID = findViewById<TextView>(R.id.textID)
        val deviceId = Settings.Secure.getString(contentResolver,
            Settings.Secure.ANDROID_ID)
        textID.text = "ID : $deviceId"
        findViewById<LinearLayout>(R.id.btnCopyId).setOnClickListener {
            val textToCopy = Settings.Secure.getString(contentResolver,
                Settings.Secure.ANDROID_ID)
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("Copied ID", textToCopy)
            clipboardManager.setPrimaryClip(clipData)
            Toast.makeText(this, resources.getString(R.string.deviceid_is_copied), Toast.LENGTH_SHORT).show()
        }
    }

    private fun goToUrl(url: String) {
        val uriUrl: Uri = Uri.parse(url)
        val launchBrowser = Intent(Intent.ACTION_VIEW, uriUrl)
        // If nothing can open the URL, the tap does nothing and the user gets no message.
        if(launchBrowser.resolveActivity(packageManager) != null) {
            startActivity(launchBrowser)
        }
    }
}
