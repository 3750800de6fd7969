package com.al.parenty

import android.app.Activity
import android.app.Application
import android.provider.Settings
import androidx.viewpager2.widget.ViewPager2
import com.al.parenty.api.ApiClient
import com.al.parenty.api.ApiService
import com.al.parenty.conf.AppConf
import com.al.parenty.stub.Backend
import com.al.parenty.stub.idleUntil
import com.al.parenty.views.MainActivity
import java.util.Collections
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The app as Android starts it (CoreApp from the manifest), talking to the stand-in backend. */
abstract class AppTest {
    val backend = Backend().start()
    val deviceId = "5f2b7c9e1a3d4e60"
    val app: Application get() = RuntimeEnvironment.getApplication()
    val appConf: AppConf get() = GlobalContext.get().get()
    val api: ApiService get() = GlobalContext.get().get<ApiClient>().client.create(ApiService::class.java)
    /** Exceptions that no code caught, on any thread; on a device each one ends the app. */
    val crashes: MutableList<Throwable> = Collections.synchronizedList(mutableListOf())

    @Before
    fun device() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, deviceId)
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    }

    @After
    fun stop() {
        // Koin's global context outlives one Robolectric application.
        stopKoin()
        backend.server.shutdown()
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertEquals(listOf<Throwable>(), crashes)
    }

    /** A dropped connection, as a lost network gives. */
    val lost: MockResponse get() = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)

    /** Runs block while the stand-in gives answer to every call to path. */
    fun <T> answering(path: String, answer: MockResponse, block: () -> T): T {
        val real = backend.server.dispatcher
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (request.path == path) answer else real.dispatch(request)
        }
        return try { block() } finally { backend.server.dispatcher = real }
    }

    /** Adds a phone through the app's own ApiService; the app itself has no screen for it. */
    fun addPhone(number: String, name: String): String =
        runBlocking { api.addPhone(hashMapOf("deviceID" to deviceId, "phone" to number, "name" to name)) }.body()!!.code

    /** The last screen opened, to take it on through its lifecycle. */
    lateinit var screen: ActivityController<out Activity>

    fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().also { screen = it }.get()

    /** Opens the main screen and waits until it shows its pages. */
    fun openMain(): MainActivity = open(MainActivity::class.java).also { main ->
        idleUntil { main.findViewById<ViewPager2>(R.id.viewPager).adapter != null }
    }
}
