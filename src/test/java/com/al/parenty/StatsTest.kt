package com.al.parenty

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.al.parenty.adapter.ActivityAdapter
import com.al.parenty.components.MyCanvasView
import com.al.parenty.fragments.StatsFragment
import com.al.parenty.stub.idleUntil
import com.al.parenty.stub.idleUntilQuiet
import com.al.parenty.views.MainActivity
import com.al.parenty.views.StoreActivity
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StatsTest : AppTest() {
    val zone: ZoneId = ZoneId.systemDefault()
    val today: LocalDate = LocalDate.now(zone)
    lateinit var main: MainActivity
    val canvas get() = main.findViewById<MyCanvasView>(R.id.myCanvas)
    /** The day's rows, each bound by the list's adapter as the list would show it. */
    val rows: List<View> get() {
        val list = main.findViewById<RecyclerView>(R.id.listView)
        val adapter = list.adapter as ActivityAdapter
        return (0 until adapter.itemCount).map { i ->
            adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }.itemView
        }
    }

    fun at(day: LocalDate, hour: Int, minute: Int) = day.atTime(hour, minute).atZone(zone).toInstant()
    fun date(day: LocalDate): String = day.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
    fun text(view: View, id: Int): String = view.findViewById<TextView>(id).text.toString()

    /** Opens the main screen and waits for the first page's chart to be loaded. */
    fun openStats() {
        main = openMain()
        // The day's list gets its adapter once the seven days have landed.
        idleUntil { main.findViewById<RecyclerView>(R.id.listView)?.adapter != null }
    }

    /** Draws the chart as the screen would, into a bitmap of its size. */
    fun draw(): Bitmap = Bitmap.createBitmap(canvas.width, canvas.height, Bitmap.Config.ARGB_8888).also { canvas.draw(Canvas(it)) }

    /** Taps the chart at x, after a first draw as the screen would have made it. */
    fun tap(x: Float) {
        draw()
        val now = SystemClock.uptimeMillis()
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 50f, 0))
        idleUntil { true }
    }

    @Test
    fun chartAndSessionsComeFromTheBackendAndATapSelectsTheDay() {
        val id = addPhone("+15550101", "Ann")
        backend.recordSession(id, at(today.minusDays(2), 9, 0), at(today.minusDays(2), 9, 45))
        backend.recordSession(id, at(today.minusDays(2), 20, 0), at(today.minusDays(2), 20, 15))
        backend.recordSession(id, at(today, 0, 0), null)
        openStats()

        assertEquals(listOf(0, 0, 0, 0, 2, 0, 1), canvas.datas.map { it.l })
        assertEquals(60, canvas.datas[4].d)
        // Today is selected: the header, then the open session with the online label.
        assertEquals(date(today), text(main.window.decorView, R.id.chartDateStr))
        assertEquals(2, rows.size)
        assertEquals("∞", text(rows[1], R.id.onfflineText))
        assertEquals(View.VISIBLE, rows[1].findViewById<View>(R.id.durationOnline).visibility)
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.duration).visibility)

        tap(canvas.width * 4.5f / 7)
        assertEquals(4, canvas.selectedItem)
        assertEquals(date(today.minusDays(2)), text(main.window.decorView, R.id.chartDateStr))
        assertEquals(3, rows.size)
        assertEquals(listOf("09:00", "09:45", "45m", date(today.minusDays(2))),
            listOf(R.id.onlineText, R.id.onfflineText, R.id.duration, R.id.durationDate).map { text(rows[1], it) })
        assertEquals(View.GONE, rows[1].findViewById<View>(R.id.durationOnline).visibility)

        // Right of the last column: a day past today, with only the header.
        tap(canvas.width - 1f)
        assertEquals(date(today.plusDays(1)), text(main.window.decorView, R.id.chartDateStr))
        assertEquals(1, rows.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anAllZeroWeekDrawsAStubForEveryBar() {
        addPhone("+15550101", "Ann")
        openStats()
        val bitmap = draw()
        // Each stub is 10 px high on the bars' baseline, 50 px above the bottom band, centred in its
        // 20 px bar.
        val barWidth = (canvas.width - canvas.frameSpace * 2) / 7
        val y = (canvas.height - canvas.bottomHeaderHeight - 50f - 5f).toInt()
        for (day in 0 until 7) {
            val left = canvas.frameSpace + barWidth * day + (barWidth - 50f) / 2
            assertEquals(main.getColor(R.color.chart_login_color), bitmap.getPixel((left + 10f).toInt(), y))
            assertEquals(main.getColor(R.color.chart_duration_color), bitmap.getPixel((left + 40f).toInt(), y))
        }
    }

    @Test
    fun pullToRefreshReloadsAndKeepsTheChartOnABadAnswer() {
        val id = addPhone("+15550101", "Ann")
        openStats()
        val fragment = main.supportFragmentManager.fragments.single() as StatsFragment
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        assertEquals(0, canvas.datas[6].l)

        backend.recordSession(id, at(today, 0, 0), null)
        fragment.onRefresh()
        idleUntil { canvas.datas[6].l == 1 }
        idleUntil { !swipe.isRefreshing }

        // An answer without seven lines, an error, and a lost connection leave the chart as it was.
        for (answer in listOf(MockResponse().setBody("{\"lines\": []}"), MockResponse().setResponseCode(500), lost)) {
            answering("/api/getExActivities", answer) {
                val asked = backend.server.requestCount
                fragment.onRefresh()
                idleUntil { backend.server.requestCount > asked && !swipe.isRefreshing }
            }
            assertEquals(1, canvas.datas[6].l)
        }
    }

    @Test
    fun aLoadThatLandsAfterTheScreenClosedIsDropped() {
        addPhone("+15550101", "Ann")
        openStats()
        val fragment = main.supportFragmentManager.fragments.single() as StatsFragment
        val real = backend.server.dispatcher
        val asked = CountDownLatch(1)
        val closed = CountDownLatch(1)
        backend.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                asked.countDown()
                closed.await()
                return real.dispatch(request)
            }
        }
        // The screen closes while the load is at the backend; its answer must not crash the app
        // (checked after each test).
        fragment.onRefresh()
        asked.await()
        screen.pause().stop().destroy()
        closed.countDown()
        idleUntilQuiet(backend)
    }

    @Test
    fun deleteAsksThenRemovesThePhoneOnYes() {
        addPhone("+15550101", "Ann")
        addPhone("+15550102", "Bob")
        openStats()
        val pager = main.findViewById<ViewPager2>(R.id.viewPager)

        // No, or Yes while the network is lost, keeps the phone.
        for (answer in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) answering("/api/deletePhone", lost) {
            main.findViewById<View>(R.id.btnDelete).performClick()
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(answer).performClick()
            idleUntilQuiet(backend)
        }
        assertEquals(2, backend.phonesOf(deviceId).size)

        main.findViewById<View>(R.id.btnDelete).performClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { pager.adapter!!.itemCount == 1 }
        assertEquals(listOf("Bob"), backend.phonesOf(deviceId).map { it.name })
        assertEquals(listOf("Bob"), appConf.phones.map { it.name })
    }

    @Test
    fun upgradeOpensTheStoreAndHidesOncePro() {
        addPhone("+15550101", "Ann")
        openStats()
        val upgrade = main.findViewById<View>(R.id.btnProUpgrade)
        assertEquals(View.VISIBLE, upgrade.visibility)
        upgrade.performClick()
        assertEquals(StoreActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        appConf.pro.value = true
        assertEquals(View.GONE, upgrade.visibility)
    }
}
