/*
 * Renders a mixed list in a RecyclerView. getItemViewType marks each ActivityHeader entry as a
 * header and every other entry as a row, and onCreateViewHolder inflates the matching layout for
 * that type. onBindViewHolder fills only the rows, by casting them to ActivityItem, and shows the
 * listDate given at construction beside each finished row's duration.
 */
package com.al.parenty.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.al.parenty.R

class ActivityAdapter(var items: ArrayList<BaseActivityItem>, val listDate: String) :
    RecyclerView.Adapter<ActivityAdapter.MyViewHolder>() {
    /**
     * View type codes returned by getItemViewType and compared in onCreateViewHolder, so the two
     * values must stay distinct.
     */
    val IVT_HEADER = 0
    val IVT_OTHER = 1
    private lateinit var context: Context

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        context = parent.context
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == IVT_HEADER) {
            MyViewHolder(inflater.inflate(R.layout.activity_row_header, parent, false))
        } else {
            MyViewHolder(inflater.inflate(R.layout.activity_row, parent, false))
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items[position] is ActivityHeader) {
            IVT_HEADER
        } else {
            IVT_OTHER
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        // Header rows carry no data, so nothing is bound for them.
        if (items[position] is ActivityHeader) {
        } else {
            // Any entry that is not a header is cast to ActivityItem, so another subclass of
            // BaseActivityItem in items would throw ClassCastException here.
            val item: ActivityItem = items[position] as ActivityItem
            holder.itemView.findViewById<TextView>(R.id.onlineText).text = item._in
            holder.itemView.findViewById<TextView>(R.id.onfflineText).text = item._out

            val duration = holder.itemView.findViewById<TextView>(R.id.duration)
            val durationDate = holder.itemView.findViewById<TextView>(R.id.durationDate)
            val durationOnline = holder.itemView.findViewById<TextView>(R.id.durationOnline)
            // An _out of exactly "∞" hides the duration and date views and shows durationOnline
            // instead; any other value shows t and listDate.
            if (item._out == "∞") {
                duration.visibility = View.GONE
                durationDate.visibility = View.GONE
                durationOnline.visibility = View.VISIBLE
            } else {
                duration.visibility = View.VISIBLE
                durationDate.visibility = View.VISIBLE
                durationOnline.visibility = View.GONE
                duration.text = item.t
                durationDate.text = listDate
            }
        }
    }

}
