/*
 * Application entry point that, when the process starts, forces the light theme, starts Koin with
 * appModule, then initializes OneSignal push messaging with its logging silenced.
 */
package com.al.parenty

import android.app.Application

import androidx.appcompat.app.AppCompatDelegate

import com.al.parenty.di.appModule
import com.onesignal.OneSignal

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

class CoreApp : Application() {

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        initDI()


        // The log level is set before initWithContext so that initialization itself logs nothing.
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.NONE, OneSignal.LOG_LEVEL.NONE)

        // OneSignal Initialization
        OneSignal.initWithContext(this)
        OneSignal.setAppId("ONESIGNAL_APP_ID")
    }

    fun initDI() {
        startKoin {
            androidLogger(Level.ERROR)
            // Binds the Application context so Koin modules can resolve it with androidContext().
            androidContext(this@CoreApp)
            modules(appModule)
        }
    }
}
