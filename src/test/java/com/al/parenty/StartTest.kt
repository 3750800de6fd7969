package com.al.parenty

import androidx.viewpager2.widget.ViewPager2
import android.widget.TextView
import com.al.billing.BillingCore
import com.al.parenty.adapter.ViewPagerFragmentAdapter
import com.al.parenty.api.ApiClient
import com.al.parenty.fragments.StatsFragment
import com.al.parenty.models.AppProps
import com.al.parenty.stub.idleUntil
import com.al.parenty.views.SettingsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun startShowsOnePagePerPhoneAndTheBackendProps() {
        assertTrue(app is CoreApp)
        listOf(ApiClient::class, Localization::class, com.al.parenty.conf.AppConf::class, BillingCore::class)
            .forEach { assertNotNull(GlobalContext.get().get<Any>(it)) }
        assertEquals("OK", runBlocking { api.getHome() }.body()!!.status)
        backend.props = AppProps("acik", "kapali", "acik", 1, "https://pay.example/web")
        addPhone("+15550101", "Ann")
        addPhone("+15550102", "Bob")

        val main = openMain()
        assertEquals(2, main.findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals(listOf("Ann", "Bob"), appConf.phones.map { it.name })
        with(appConf) {
            assertEquals(listOf("acik", "kapali", "acik"), listOf(parentMode, review, parentModeInUS))
            assertEquals(1, paymentType)
            assertEquals("https://pay.example/web", paymentModuleUrl)
        }
        // A replaced page is shown in place of the old one.
        val page = StatsFragment.newInstance(1)
        (main.findViewById<ViewPager2>(R.id.viewPager).adapter as ViewPagerFragmentAdapter).replaceFragment(0, page)
        idleUntil { page.isResumed }
        main.findViewById<TextView>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun withoutPhonesOrWithoutANetworkTheMainScreenShowsOneEmptyPage() {
        assertEquals(1, openMain().findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        backend.server.shutdown()
        assertEquals(1, openMain().findViewById<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
    }
}
