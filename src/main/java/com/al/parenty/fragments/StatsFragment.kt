/*
 * Shows a week of activity for one phone, picked by its position in appConf.phones: it fetches the
 * data from the API, draws seven day values on a chart and lists the detail entries of the day
 * chosen on the chart. newInstance stores the index in the arguments, onCreate reads it, and
 * onCreateView builds the views and starts the first load on an IO coroutine; a swipe starts the
 * same load again. loadExActivity keeps the response in detailData, which updateAdapter reads
 * whenever the chart reports a selected day. The view also deletes the phone through MainActivity
 * and opens one of two store screens for the upgrade.
 */
package com.al.parenty.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.al.parenty.R
import com.al.parenty.adapter.ActivityAdapter
import com.al.parenty.adapter.ActivityHeader
import com.al.parenty.adapter.ActivityItem
import com.al.parenty.adapter.BaseActivityItem
import com.al.parenty.api.ApiClient
import com.al.parenty.api.ApiService
import com.al.parenty.components.MyCanvasView
import com.al.parenty.components.dayValue
import com.al.parenty.conf.AppConf
import com.al.parenty.models.ExActivity
import com.al.parenty.views.MainActivity
import com.al.parenty.views.StoreActivity
import com.al.parenty.views.StorePmActivity
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class StatsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    lateinit var listView: RecyclerView
    lateinit var rootView: View
    lateinit var swipe: SwipeRefreshLayout
    lateinit var myCanvas: MyCanvasView
    lateinit var detailData: ExActivity
    val apiclient by inject<ApiClient>()
    val appConf: AppConf by inject()
    /**
     * Position into appConf.phones; it stays -1 until onCreate reads the "index" argument, so it
     * is valid only after onCreate.
     */
    var _index = -1;
    // pro state at the time the fragment was created
    private var oldPro: Boolean? = appConf.pro.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws when no arguments were set, so the fragment has to be built
        // through newInstance.
        _index = requireArguments().getInt("index")
    }

    /**
     * Starts a new load on the IO dispatcher; loadExActivity posts its own view changes back to
     * the UI thread.
     */
    override fun onRefresh() {
        CoroutineScope(Dispatchers.IO).launch {
            loadExActivity()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        rootView = inflater.inflate(R.layout.fragment_stats, container, false)
        // With no phones, the bare layout is returned before swipe, myCanvas and listView are
        // assigned and before any load starts, so none of those lateinit views may be touched in
        // that case.
        if(appConf.phones.size==0)
            return rootView;
        swipe = rootView.findViewById(R.id.swipe_container)
        swipe.setOnRefreshListener(this)

        // The phone is read once here, so the delete dialog acts on the phone at _index when the
        // view was created.
        var item = appConf.phones[_index]
        myCanvas = rootView.findViewById(R.id.myCanvas)
        // The chart reports the tapped day slot, and the list is rebuilt for that day.
        myCanvas.listener = { index -> updateAdapter(index) }

        val btnProUpgrade = rootView.findViewById<LinearLayout>(R.id.btnProUpgrade)
        btnProUpgrade.setOnClickListener {
            goToStore()
        }
       var btnDelete =  rootView.findViewById<LinearLayout>(R.id.btnDelete)
        btnDelete.setOnClickListener(View.OnClickListener {
            val builder =
                AlertDialog.Builder(activity)
            builder.setMessage(rootView.resources.getString(R.string.delete_number))
                .setCancelable(false)
                .setPositiveButton("Yes") { _, _ ->
                    Log.d("engin", item.id)
                    // deletePhone is called on the IO dispatcher, not on the UI thread.
                    CoroutineScope(Dispatchers.IO).launch {
                        (activity as MainActivity).deletePhone(item.id)
                    }
                }
                .setNegativeButton("No") { dialog, _ ->
                    dialog.dismiss()
                }
            val alert = builder.create()
            alert.show()
        })

        listView = rootView.findViewById<RecyclerView>(R.id.listView).apply {
            // use a linear layout manager
            layoutManager = LinearLayoutManager((activity as MainActivity).applicationContext)
            itemAnimator = DefaultItemAnimator()
        }

        // The first load starts only after swipe and listView are assigned, because loadExActivity
        // and updateAdapter both use them.
        CoroutineScope(Dispatchers.IO).launch {
            loadExActivity()
        }



        btnProUpgrade.visibility = View.VISIBLE
        // pro must already hold a value here, because it is unwrapped with !!.
        if (appConf.pro.value!!) {
            btnProUpgrade.visibility = View.GONE
        }
        // hide the upgrade button once pro is bought while this view is shown
        appConf.pro.observe(viewLifecycleOwner, Observer { b ->
            if (b && !oldPro!!) {
                // If pro was already true at creation, the check above has hidden the button, so
                // only a change from a non-pro start needs handling.
                btnProUpgrade.visibility = View.GONE
            }
        })



        return rootView
    }

    /**
     * A paymentType of 0 opens StoreActivity; any other value opens StorePmActivity.
     */
    private fun goToStore() {
        if (appConf.paymentType == 0) {
            startActivity(Intent(activity, StoreActivity::class.java))
        } else {
            startActivity(Intent(activity, StorePmActivity::class.java))
        }
    }


    /**
     * Rebuilds the list for a day slot from 0 to 6, where 6 is today; it runs on the UI thread
     * from the chart listener and from loadExActivity.
     */
    fun updateAdapter(index: Int) {
        val calendar: Calendar = Calendar.getInstance()
        // The slot becomes a day offset: slot 6 gives today, slot 4 gives two days ago and slot 0
        // gives six days ago.
        calendar.add(Calendar.DATE, index - 6)
        // No locale is passed, so the default locale formats the date as day.month.year.
        val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy")
        val strDate: String = simpleDateFormat.format(calendar.time)
        rootView.findViewById<TextView>(R.id.chartDateStr).setText(strDate)
        var items: ArrayList<BaseActivityItem> = arrayListOf()
        // The header always comes first, so even with no data the list holds one row.
        items.add(ActivityHeader())
        // detailData is set only after a successful load; until then, or when the slot is past the
        // end of lines, only the header is shown.
        if (this::detailData.isInitialized) {
            if (index < detailData.lines.size) {
                val details = (detailData.lines[index]).detail
                for (detail in details) {
                    items.add(
                        ActivityItem(
                            detail._in,
                            detail._out,
                            detail.id,
                            detail.t
                        )
                    )
                }
            }
        }
        // A new adapter is built on every call, so the date passed to it always matches the slot
        // shown.
        adapter = ActivityAdapter(items, strDate)
        listView.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * Assigned only inside updateAdapter.
     */
    lateinit var adapter: ActivityAdapter
    suspend fun loadExActivity() {
        // loadExActivity runs on an IO coroutine, so every view change is posted to the UI thread,
        // and skipped once the fragment has left its activity.
        activity?.runOnUiThread {
            swipe.isRefreshing = true
        }
        // Without a MainActivity host, the function returns before sending any request.
        val contentResolver = (activity as? MainActivity)?.contentResolver ?: return
        // The request sends the device ANDROID_ID with the default locale language, country and
        // time zone id, and pid names the phone that this fragment shows.
        val deviceID =
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val dil: String = Locale.getDefault().language
        val countryStr: String = Locale.getDefault().country
        val tz: TimeZone = TimeZone.getDefault()
        val tz_id: String = tz.id
        var item = appConf.phones[_index]
        var postData = hashMapOf<String, Any?>(
            "deviceID" to deviceID,
            "dil" to dil,
            "bundle" to "com.al.parenty",
            "country" to countryStr,
            "pid" to item.id,
            "timeZone" to tz_id
        )

        val apiService = apiclient.client.create(ApiService::class.java)
        // Only an IOException is turned into null; any other exception from the call leaves the
        // coroutine.
        val response = try {
            apiService.getExActivities(postData)
        } catch (e: IOException) {
            null
        }
        // Only a successful 200 response with a body replaces detailData; other outcomes, and a
        // failed request, keep the last data shown.
        if (response != null && response.isSuccessful) {
            if (response.body() != null) {
                if (response.code() == 200) {
                    detailData = response.body()!!
                    // The chart is filled only when exactly seven lines arrive, one per slot. With
                    // any other count, detailData is still replaced, so later chart taps read the
                    // new lines.
                    if (detailData.lines.size == 7) {
                        activity?.runOnUiThread {

                            // Each chart value is built from the o and m fields of the line in the
                            // same slot.
                            var _daydatas: Array<dayValue> = arrayOf(
                                dayValue(
                                    (detailData.lines[0]).o,
                                    (detailData.lines[0]).m
                                ), dayValue(
                                    (detailData.lines[1]).o,
                                    (detailData.lines[1]).m
                                ), dayValue(
                                    (detailData.lines[2]).o,
                                    (detailData.lines[2]).m
                                ), dayValue(
                                    (detailData.lines[3]).o,
                                    (detailData.lines[3]).m
                                ), dayValue(
                                    (detailData.lines[4]).o,
                                    (detailData.lines[4]).m
                                ), dayValue(
                                    (detailData.lines[5]).o,
                                    (detailData.lines[5]).m
                                ), dayValue(
                                    (detailData.lines[6]).o,
                                    (detailData.lines[6]).m
                                )
                            );

                            myCanvas.datas = _daydatas
                            // After every load that fills the chart, the selection goes back to
                            // slot 6, today, and the list is rebuilt to match.
                            myCanvas.selectedItem = 6
                            updateAdapter(6)
                        }
                    }
                }

            }
        }
        // The spinner is cleared whatever the response was, or if the request failed.
        activity?.runOnUiThread {
            swipe.isRefreshing = false
        }
    }

    companion object {
        /**
         * Puts the phone position under the "index" key that onCreate reads with requireArguments.
         */
        fun newInstance(index: Int): StatsFragment {
            val fragment = StatsFragment()
            val bundle = Bundle()
            bundle.putInt("index", index)
            fragment.arguments = bundle
            return fragment
        }
    }
}
