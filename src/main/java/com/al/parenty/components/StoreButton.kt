/*
 * Compound view for a store plan button that inflates store_button into itself, reads its selected
 * state, header and price from XML attributes, and restyles its children. Every property setter
 * reruns initController, which rewrites the texts and picks passive or active colors, so a change
 * shows at once. The layout must be inflated before any setter runs.
 */
package com.al.parenty.components

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.al.parenty.R

class StoreButton @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet? = null,
    val defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Initializers assign the backing field directly, so only later assignments trigger restyling.
     */
    var isSelectedButton = false
        set(value) {
            field = value
            initController()
        }
    var headerTitle = ""
        set(value) {
            field = value
            initController()
        }
    var price = ""
        set(value) {
            field = value
            initController()
        }

    /**
     * Inflation comes first because the setters below look up children by id and would find none
     * otherwise.
     */
    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.store_button, this)

        val typedArray = context.obtainStyledAttributes(
            attrs,
            R.styleable.StoreButton,
            defStyle,
            0
        )
        isSelectedButton = typedArray.getBoolean(R.styleable.StoreButton_selectedButton, false)
        // getString returns null when the attribute is absent, as for a button built in code; the
        // texts are then empty.
        headerTitle = typedArray.getString(R.styleable.StoreButton_headerTitle) ?: ""
        price = typedArray.getString(R.styleable.StoreButton_price) ?: ""

        // This repeats the styling the setters already applied; the TypedArray is recycled only
        // after every read.
        initController()
        typedArray.recycle()
    }

    fun initController() {
        val textPrice = findViewById<TextView>(R.id.textPrice)
        val storeButtonBackground = findViewById<LinearLayout>(R.id.store_button_background)
        val header = findViewById<TextView>(R.id.header)
        val text1 = findViewById<TextView>(R.id.text1)
        val text2 = findViewById<TextView>(R.id.text2)


        textPrice.text = price

        // Passive styling is applied first and overridden when selected, so clearing the flag
        // restores the passive look.
        storeButtonBackground.background = ContextCompat.getDrawable(context, R.drawable.store_button_passive)
        header.text = headerTitle
        header.setTextColor(ContextCompat.getColor(context, R.color.store_button_active))
        text1.setTextColor(Color.BLACK)
        text2.setTextColor(Color.BLACK)

        if (isSelectedButton) {
            storeButtonBackground.background = ContextCompat.getDrawable(context, R.drawable.store_button_active)

            header.setTextColor(Color.WHITE)
            text1.setTextColor(ContextCompat.getColor(context, R.color.store_button_active))
            text2.setTextColor(ContextCompat.getColor(context, R.color.store_button_active))
        }
    }


}
