/*
 * The README's start command, and the host's part of the tests: Robolectric is the app's Android here.
 * main() starts the stand-in backend, opens the app as Android does (the manifest's CoreApp, then the
 * launcher MainActivity, with the app's own resources), lets its calls finish, prints what the main
 * screen shows and writes a screenshot to target/main-screen.png. No part of the app, and no test.
 */
package com.al.parenty.stub

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.al.parenty.R
import com.al.parenty.views.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Runs the main looper until done() holds, so that the app's background calls land; 10 s at most. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "the app did not finish its calls in 10 s" }
        Thread.sleep(20)
    }
}

/** Runs the main looper until the stand-in has heard nothing new for a while: all calls have landed. */
fun idleUntilQuiet(backend: Backend) {
    var served = -1
    idleUntil { (served == backend.server.requestCount).also { served = backend.server.requestCount; Thread.sleep(300) } }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
class StartApp {
    @Test
    fun start() {
        val backend = Backend().start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPager)
        idleUntil { pager.adapter != null }
        idleUntilQuiet(backend)
        println("Main screen: ${pager.adapter!!.itemCount} page(s)")
        printTexts(activity.window.decorView)
        // Drawn as Android draws a window (hardware rendering), where a view's canvas is its own size.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        var copied = false
        PixelCopy.request(activity.window, bitmap, { copied = true }, Handler(Looper.getMainLooper()))
        idleUntil { copied }
        File("target").mkdirs()
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/main-screen.png")
        backend.server.shutdown()
    }

    private fun printTexts(view: View) {
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("  ${view.text}")
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
