/*
 * Holds app-wide mutable settings, Play Billing product ids with their fetched details, contact
 * and policy links, and a LiveData pro flag; AppDI registers one shared instance.
 */
package com.al.parenty.conf

import androidx.lifecycle.MutableLiveData

import com.al.billing.ProductResult
import com.al.parenty.models.PhoneItem

class AppConf {
    var parentMode : String = "kapali"
    var review : String = "acik"
    var parentModeInUS: String = "kapali"
    var paymentModuleUrl = "https://play.google.com/store/apps/details?id=com.af.paystore"
    var phones: Array<PhoneItem> = arrayOf()

    val productIdWeekly = "com.parenty.weekly"
    val productIdMonthly = "com.parenty.monthly"
    val productIdMonthly3 = "com.parenty.3months"
    /**
     * These stay null until assigned elsewhere, so readers must handle their absence.
     */
    var months3ProductDetail: ProductResult? = null
    var monthlyProductDetail: ProductResult? = null
    var weeklyProductDetail: ProductResult? = null

    val email = "contact@mail.example"

    /**
     * Starts false; observers receive each new value set through LiveData.
     */
    val pro: MutableLiveData<Boolean> = MutableLiveData(false)

    val urlTerms = "https://info.example/policy"
    val urlPrivacy = "https://info.example/policy"
    var paymentType = 0
}
