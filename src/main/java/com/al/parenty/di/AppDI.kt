/*
 * Declares Koin modules that each register one lazily created singleton: the HTTP client, API
 * client, localization, config and billing core. appModule gathers them for startup.
 */
package com.al.parenty.di

import com.al.billing.BillingCore
import com.al.parenty.Localization
import com.al.parenty.api.ApiClient
import com.al.parenty.conf.AppConf
import com.al.parenty.network.NetClient

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val apiModule = module {
    single { NetClient(androidContext()).client }
    // get() resolves the client registered above by its type.
    single { ApiClient(get()) }
}

val languageModule = module {
    single { Localization(get()) }
}

val appConfModule = module {
    single { AppConf() }
}

val paymentModule = module {
    single { BillingCore(androidContext()) }
}

val appModule = listOf(apiModule, languageModule, appConfModule, paymentModule)
