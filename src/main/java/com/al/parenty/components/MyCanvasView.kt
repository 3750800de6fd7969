/*
 * Draws a seven-day bar chart with a legend strip under it, and lets the user pick a day by
 * touching its column. onDraw stores the canvas in _canvas and then draws the frame, the legend
 * for the selected day and the bars, in that order. Every drawing helper reads that field. The
 * setters of selectedItem, the totals and datas each call invalidate, so assigning any of them
 * redraws the chart.
 */
package com.al.parenty.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.al.parenty.R

import java.text.SimpleDateFormat
import java.util.Calendar

class MyCanvasView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {
    /**
     * Set at the start of each onDraw and read by every helper, so the helpers draw only while
     * onDraw runs.
     */
    lateinit var _canvas: Canvas
    /**
     * Pixels reserved at the bottom for the legend; the white chart area and the selected-column
     * backdrop both end this far above the bottom edge.
     */
    val bottomHeaderHeight = 100f
    val frameSpace = 3f
    /**
     * Column that is highlighted and shown in the legend; 6 is the rightmost column, which is
     * labelled with today's date.
     */
    var selectedItem = 6
        set(value) {
            field = value
            invalidate()
        }

    var totalLogin = 0
        set(value) {
            field = value
            invalidate()
        }

    var totalDuration = 0
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Seven entries, one per column from left to right, matching the width divided by 7 in
     * drawBars and onTouchEvent.
     */
    var datas = arrayOf<dayValue>(
        dayValue(0, 0),
        dayValue(0, 0),
        dayValue(0, 0),
        dayValue(0, 0),
        dayValue(0, 0),
        dayValue(0, 0),
        dayValue(0, 0),
    )
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Called with the new selectedItem on each touch-down.
     */
    var listener: ((Int) -> Unit)? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        _canvas = canvas
        mainRect()
        drawBottomHeader()
        drawBars()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The index ignores the frameSpace inset: with a width of 706, barWidth is 100, and a
        // touch at x = 705 gives 7, for which no column is highlighted and drawBottomHeader draws
        // nothing.
        val barWidth = (_canvas.width - frameSpace * 2) / 7
        val x = event.x
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // index of the bar column under the touch point
                selectedItem = (x / barWidth).toInt()
                listener?.invoke(selectedItem)
            }
        }
        return super.onTouchEvent(event)
    }

    fun drawBars() {
        val barWidth = (_canvas.width - frameSpace * 2) / 7
        // Column height left after the legend strip, the top inset and 50 pixels for date labels;
        // for a 400 pixel view, 400 - 100 - 3 - 50 = 247.
        val barHeight = _canvas.height - bottomHeaderHeight - frameSpace - 50f
        var loginMax = 0f
        var durationMax = 0f
        datas.forEach {
            if (it.l > loginMax) loginMax = it.l.toFloat()
            if (it.d > durationMax) durationMax = it.d.toFloat()
        }
        // Both series share one scale, taken from the larger of the two maxima.
        val barMax = if (loginMax > durationMax) loginMax else durationMax
        // The 1.2 factor keeps the tallest bar at about 83% of the column height. The floor of 1
        // keeps an all-zero week from dividing by 0, so its days still draw their stubs.
        val barMaxHeight = maxOf(barMax, 1f) * 1.2f
        // Example: if the largest value is 20, barMaxHeight is 24, so a 20 gets 20 * 247 / 24 ≈
        // 206 pixels and a 5 gets about 51.
        datas.forEachIndexed { index, it ->
            val loginBarHeight = it.l * barHeight / barMaxHeight
            val durationBarHeight = it.d * barHeight / barMaxHeight
            val barRect = RectF(
                frameSpace + barWidth * index,
                frameSpace,
                frameSpace + barWidth * index + barWidth,
                frameSpace + barHeight
            )
            val cal = Calendar.getInstance()
            // Index 6 is today and index 0 is six days ago.
            cal.add(Calendar.DATE, index - 6)
            val dateStr = SimpleDateFormat("dd.MM").format(cal.time)
            drawBarItem(
                barRect,
                loginBarHeight,
                R.color.chart_login_color,
                durationBarHeight,
                R.color.chart_duration_color,
                dateStr,
                index == selectedItem
            )

        }
    }

    fun drawBarItem(
        rect: RectF, bh1: Float, color1: Int, bh2: Float, color2: Int,
        t: String,
        selected: Boolean,
    ) {
        var bh1 = bh1
        var bh2 = bh2
        // The selected column gets a gradient backdrop that runs from 50 pixels below the column
        // top down to the legend strip.
        if (selected) {
            val selectedRectF = RectF(
                rect.left,
                rect.top + 50,
                rect.right,
                _canvas.height - bottomHeaderHeight
            )
            val gradient = LinearGradient(
                0f,
                selectedRectF.top,
                0f,
                selectedRectF.bottom - 50,
                ContextCompat.getColor(context, R.color.chart_inbox_color), // Start color
                ContextCompat.getColor(
                    context, R.color.chart_gradient1
                ), // End color
                Shader.TileMode.CLAMP,
            )
            val paint =
                Paint().apply {
                    shader = gradient
                    isDither = true
                }
            _canvas.drawRect(selectedRectF, paint)
        }
        // Two 20 pixel bars with a 10 pixel gap make a 50 pixel pair, and spW centres that pair;
        // in a 100 pixel column the bars span 25–45 and 55–75 from the column's left edge.
        val bw = 10f + 20f * 2f
        val spW = (rect.width() - bw) / 2
        val left1 = rect.left + spW
        // A zero value still gets a 10 pixel stub, so every day shows both bars.
        if (bh1 == 0f) {
            bh1 = 10f
        }
        if (bh2 == 0f) {
            bh2 = 10f
        }
        drawFilledRectRounded(
            RectF(left1, rect.bottom - bh1, left1 + 20f, rect.bottom),
            floatArrayOf(10f, 10f, 10f, 10f),
            color1
        )
        drawFilledRectRounded(
            RectF(left1 + 20f + 10f, rect.bottom - bh2, left1 + 20f + 10f + 20f, rect.bottom),
            floatArrayOf(10f, 10f, 10f, 10f),
            color2
        )

        // The date is centred under its column using its measured width, 35 pixels below the bar
        // baseline.
        val tbounds = textBound(t, 25f, false)
        val tleft = rect.left + (rect.width() - tbounds.width()) / 2
        text(t, tleft, rect.bottom + 35, 25f, false, R.color.chart_text_color)
    }

    fun drawFilledRectRounded(rectF: RectF, rs: FloatArray, color: Int) {
        // Expands four radii, given as top-left, top-right, bottom-left, bottom-right, into the
        // eight x/y values Path.addRoundRect takes in top-left, top-right, bottom-right,
        // bottom-left order, which is why indices 3 and 2 swap.
        val rs = floatArrayOf(rs[0], rs[0], rs[1], rs[1], rs[3], rs[3], rs[2], rs[2])
        val rectPath = Path()
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, color)
        paint.style = Paint.Style.FILL
        rectPath.addRoundRect(rectF, rs, Path.Direction.CW)
        _canvas.drawPath(rectPath, paint)
    }

    fun drawStrokedRectRounded(rectF: RectF, rs: FloatArray, color: Int, strokeWidth: Float) {
        val rs = floatArrayOf(rs[0], rs[0], rs[1], rs[1], rs[3], rs[3], rs[2], rs[2])
        val rectPath = Path()
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, color)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        rectPath.addRoundRect(rectF, rs, Path.Direction.CW)
        _canvas.drawPath(rectPath, paint)
    }

    /**
     * Fills and outlines the whole view, then lays the white chart area over it with only its top
     * corners rounded, leaving the bottom strip in the background colour for the legend.
     */
    fun mainRect() {
        val rs = floatArrayOf(20f, 20f, 20f, 20f)
        val rectF =
            RectF(0f, 0f, _canvas.width.toFloat(), _canvas.height.toFloat())
        drawFilledRectRounded(rectF, rs, R.color.chart_background)
        drawStrokedRectRounded(rectF, rs, R.color.chart_border, 1f)

        drawFilledRectRounded(
            RectF(
                frameSpace,
                frameSpace,
                _canvas.width - frameSpace,
                _canvas.height - bottomHeaderHeight,
            ),
            floatArrayOf(20f, 20f, 0f, 0f),
            R.color.white
        )
    }

    /**
     * Measures text with the same size and typeface rules as text, without drawing, so callers can
     * centre it before it is drawn.
     */
    fun textBound(t: String, textSize: Float, bold: Boolean): Rect {
        val paint = Paint()
        paint.textSize = textSize
        if (bold)
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        else
            paint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        val textBounds = Rect()
        paint.getTextBounds(t, 0, t.length, textBounds)
        return textBounds
    }

    /**
     * Draws with y as the baseline and returns the text's bounds, whose width callers use to place
     * the next piece of text.
     */
    fun text(t: String, x: Float, y: Float, textSize: Float, bold: Boolean, color: Int): Rect {
        val paint = Paint().apply {
            this.color = ContextCompat.getColor(context, color)
            this.textSize = textSize
            if (bold)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            else
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
        _canvas.drawText(t, x, y, paint)
        val textBounds = Rect()
        paint.getTextBounds(t, 0, t.length, textBounds)
        return textBounds
    }

    fun drawBottomHeader() {
        // Skips an index with no data, such as one from a touch past the last column.
        if (selectedItem >= datas.size) return
        val dv = datas[selectedItem]
        // Works out to height - 60: in a 400 pixel view the legend swatches span 340 to 360 and
        // the texts sit on the 360 baseline.
        val top = (_canvas.height * 2 - bottomHeaderHeight - 20) / 2
        val bFrameW = 40f
        val bFrameH = 20f
        val bRadius = bFrameH / 2
        drawFilledRectRounded(
            RectF(
                50f,
                top,
                50f + bFrameW,
                top + bFrameH
            ), floatArrayOf(bRadius, bRadius, bRadius, bRadius), R.color.chart_login_color
        )
        val login = dv.l.toString()
        // The title starts 10 pixels after the measured value, so it moves right as the number
        // grows.
        val valArea = text(login, 120f, top + bFrameH, 30f, true, R.color.chart_login_color)
        val loginTitle = resources.getString(R.string.login)
        text(
            loginTitle,
            120f + 10f + valArea.width(),
            top + bFrameH,
            30f,
            false,
            R.color.chart_text_color
        )
        val left = _canvas.width / 2 + 50f
        drawFilledRectRounded(
            RectF(
                left,
                top,
                left + bFrameW,
                top + bFrameH
            ), floatArrayOf(bRadius, bRadius, bRadius, bRadius), R.color.chart_duration_color
        )
        val duration = dv.d.toString() + "m"
        val valArea2 = text(
            duration,
            left + bFrameW + 30f,
            top + bFrameH,
            30f,
            true,
            R.color.chart_duration_color
        )
        val durationStr = resources.getString(R.string.duration2)
        text(
            durationStr,
            left + bFrameW + 40f + valArea2.width(),
            top + bFrameH,
            30f,
            false,
            R.color.chart_text_color
        )
    }

}
