package com.al.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.al.billing.interfaces.BillingHandler
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchasesAsync
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class BillingCore (private val context: Context) {

    private val TAG = "BILLING_INAPP"
    private var billingClient: BillingClient
    private var detailsList: MutableList<ProductDetails>? = null
    val isShowLoader = MutableLiveData<Boolean>()
    private var eventHandler : BillingHandler? = null

    /**
     * Receives the outcome of flows started by launchBillingFlow. The loader is cleared first so
     * it hides on success, cancel and error alike.
     */
    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, list ->

        isShowLoader.postValue(false)

        // An OK response with a null list falls through to the general error branch.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list !== null) {
            Log.d(TAG, "satin alma gerceklesti")

            val pack = arrayListOf<PaymentResult>()

            for (i in list) {

                val orderID = i.orderId?:""
                val packName = i.packageName
                val acknowledged = i.isAcknowledged
                // Only the first product id of each purchase is kept.
                val id = i.products[0]
                val devPayload = i.developerPayload
                val purTime = i.purchaseTime
                val purState = i.purchaseState
                val purToken = i.purchaseToken
                val autoRenew = i.isAutoRenewing
                val signatureCode =  i.signature
                val original = i.originalJson

                val payObj = PaymentResult(packName,acknowledged,orderID,id,devPayload,purTime,purState,purToken,autoRenew,signatureCode,original)

                pack.add(payObj)
            }

            success(pack)

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {

            Log.d(TAG, "kullanici iptal etti")

            error()

        } else {

            Log.d(TAG, "genel hata")

            error()

        }
    }

    init {
        Log.d(TAG, "init tamamlandi")

        // Pending purchases have to be enabled before build() for the client to be created.
        billingClient = BillingClient.newBuilder(context).setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()

        // Starts as false so observers begin with the loader hidden.
        isShowLoader.postValue(false)
    }

    fun setListener(handler: BillingHandler){
        eventHandler = handler
    }

    /**
     * Runs on a fresh IO scope, and the acknowledge result is not returned to the caller.
     */
    fun acknowledgePurchase(token : String) {

        //token kullanicinin aldigi urune ait yetkilendirme kodu
        val acknowledge = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token)
            .build()

        //acknowledge islemini arkaplanda yapiyoruz.
        CoroutineScope(Dispatchers.IO).launch {
            billingClient.acknowledgePurchase(acknowledge)
        }
    }

    private fun success(pack : ArrayList<PaymentResult>){
        eventHandler?.onPurchaseProduct(pack)
    }

    private fun error(){
        eventHandler?.onPurchaseError()
    }

    /**
     * Every call replaces detailsList. requestSubscribe therefore only finds ids from the most
     * recent getProducts or getSubscribes result, and a failed or empty query clears it.
     */
    private fun getProductDetails(skuList: ArrayList<String>, productType: String, queryProductDetailsResponse: (List<ProductDetails>?) -> Unit) {
        val query = QueryProductDetailsParams.newBuilder()
        val prodList = arrayListOf<QueryProductDetailsParams.Product>()
        for (s in skuList) {
            val product = QueryProductDetailsParams.Product.newBuilder().setProductId(s)
                .setProductType(productType).build()
            prodList.add(product)
        }
        query.setProductList(prodList)
        billingClient.queryProductDetailsAsync(query.build()) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.isNotEmpty()) {
                detailsList = skuDetailsList
                queryProductDetailsResponse(skuDetailsList)
            } else {
                detailsList = null
                queryProductDetailsResponse(null)
            }
        }
    }

    /**
     * Returns null when the client is not connected. When the query fails or finds nothing, it
     * returns an empty list instead.
     */
    suspend fun getProducts(skuList: ArrayList<String>) = suspendCoroutine<List<ProductResult>?> { continuation ->

        if (billingClient.isReady) {
            getProductDetails(skuList, BillingClient.ProductType.INAPP) { skuDetailsList ->
                val prodList = ArrayList<ProductResult>()
                if (skuDetailsList !== null) {
                    for (i in skuDetailsList) {
                        val id = i.productId
                        // Expects every INAPP product in the result to carry one-time offer
                        // details.
                        val price = i.oneTimePurchaseOfferDetails?.formattedPrice!!
                        val priceAmount = i.oneTimePurchaseOfferDetails?.priceAmountMicros!!
                        val priceCode = i.oneTimePurchaseOfferDetails?.priceCurrencyCode!!
                        val title = i.title
                        val desc = i.description
                        prodList.add(ProductResult(id, price,priceAmount,priceCode, title, desc))
                    }
                }
                continuation.resume(prodList)
            }
        } else {
            continuation.resume(null)
        }
    }

    suspend fun getSubscribes(skuList: ArrayList<String>) = suspendCoroutine<List<ProductResult>?> { continuation ->

        if (billingClient.isReady) {
            getProductDetails(skuList, BillingClient.ProductType.SUBS) { skuDetailsList ->
                val prodList = ArrayList<ProductResult>()
                if (skuDetailsList !== null) {
                    for (i in skuDetailsList) {

                        val id = i.productId

                        // The price comes from the first phase of the first offer. If that offer
                        // opens with a trial or intro phase, this is that phase's price, not the
                        // recurring one.
                        val pricingPhases = i.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList
                        val price = pricingPhases?.get(0)?.formattedPrice!!
                        val priceAmount = pricingPhases[0].priceAmountMicros!!
                        val priceCode = pricingPhases[0].priceCurrencyCode!!

                        val title = i.title
                        val desc = i.description
                        prodList.add(ProductResult(id, price,priceAmount,priceCode, title, desc))
                    }
                }
                continuation.resume(prodList)
            }
        } else {
            continuation.resume(null)
        }
    }

    enum class CONN_STATUS {
        SUCCSESS, ERROR
    }

    /**
     * Suspends until the first setup callback. The isActive checks keep a late or repeated
     * callback from resuming a continuation that already finished or was cancelled. A disconnect
     * is only logged, so isReady turns false and later queries return null or an empty list until
     * this is called again.
     */
    suspend fun startConnection() = suspendCancellableCoroutine<CONN_STATUS> { continuation ->
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.v(TAG,"Setup Billing Done")
                    if (continuation.isActive) {
                        continuation.resume(CONN_STATUS.SUCCSESS)
                    }

                } else {
                    Log.v(TAG,"Billing connection error")
                    if (continuation.isActive) {
                        continuation.resume(CONN_STATUS.ERROR)
                    }
                }
            }
            override fun onBillingServiceDisconnected() {
                Log.v(TAG,"Billing client Disconnected")
            }
        })
    }

    /**
     * Linear search over the last query result. Returns null if no query has succeeded.
     */
    private fun getSku(sku: String): ProductDetails? {
        if (detailsList == null) {
            return null
        }
        for (s in detailsList!!) {
            if (s.productId == sku) {
                return s
            }
        }
        return null
    }

    /**
     * Returns without any callback when the id is unknown or the client is not ready. Otherwise
     * the result arrives later through purchaseUpdateListener and the handler given to
     * setListener.
     */
    fun requestSubscribe(activity: Activity, sku: String) {

        val details = getSku(sku)

        if (details === null) {
            Log.d(TAG, "sku bululanamadi")
            return
        }

        if (!billingClient.isReady) {
            Log.d(TAG, "client bagli degil")
            return
        }

        // Set back to false in purchaseUpdateListener.
        isShowLoader.postValue(true)

        val productDetailsParamsList = listOf(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details)
                .setOfferToken(details.subscriptionOfferDetails!![0].offerToken)
                .build()
        )

        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build()

        billingClient.launchBillingFlow(activity, billingFlowParams)
    }

    /**
     * Only SUBS purchases are queried. The list is empty both when the client is not connected and
     * when nothing is owned.
     */
    suspend fun fetchPurchases(): MutableList<PaymentResult> {

        val pack = arrayListOf<PaymentResult>()

        if (!billingClient.isReady) {
            Log.d(TAG, "client bagli degil")
            return pack
        }

        val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)

        val list = billingClient.queryPurchasesAsync(params.build()).purchasesList

        if(list.isNotEmpty()) {
            for (i in list) {

                val orderID = i.orderId?:""
                val packName = i.packageName
                val acknowledged = i.isAcknowledged
                val id = i.products[0]
                val devPayload = i.developerPayload
                val purTime = i.purchaseTime
                val purState = i.purchaseState
                val purToken = i.purchaseToken
                val autoRenew = i.isAutoRenewing
                val signatureCode =  i.signature
                val original = i.originalJson

                val payObj = PaymentResult(packName,acknowledged,orderID,id,devPayload,purTime,purState,purToken,autoRenew,signatureCode,original)

                pack.add(payObj)
            }
        }

        return pack
    }
}
