package com.al.parenty

import androidx.viewpager2.widget.ViewPager2
import com.al.billing.BillingCore
import com.al.parenty.api.ApiClient
import com.al.parenty.conf.AppConf
import com.al.parenty.views.MainActivity
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After
    fun stop() = stopKoin()

    @Test
    fun coreAppStartsKoinAndMainActivityOpens() {
        assertTrue(RuntimeEnvironment.getApplication() is CoreApp)
        val koin = GlobalContext.get()
        listOf(ApiClient::class, Localization::class, AppConf::class, BillingCore::class).forEach {
            assertNotNull(koin.get<Any>(it))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<ViewPager2>(R.id.viewPager))
    }
}
