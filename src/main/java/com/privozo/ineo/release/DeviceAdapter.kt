/*
 * Backs a ListView with a list of MainActivity.InfoDevice, one list_device row per item, with the
 * row's three TextViews filled from the item at that position. updateData swaps in a whole new
 * list and asks the view to redraw, so the rows always show the list passed last.
 */
package com.privozo.ineo.release

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

/** One row of list_device per station. The context is only used once rows are drawn. */
class DeviceAdapter(
    private val context: Context,
    private var list: List<MainActivity.InfoDevice>
) : BaseAdapter() {

    fun updateData(list: List<MainActivity.InfoDevice>) {
        this.list = list
        notifyDataSetChanged()
    }

    override fun getCount() = list.size

    override fun getItem(position: Int) = list[position]

    /**
     * The station id becomes the row id, and hasStableIds is not overridden, so BaseAdapter's
     * default of false stands.
     */
    override fun getItemId(position: Int) = list[position].id_station.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused as it is, and all three texts are set on every call, so no
        // label from its previous station is left behind.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_device, parent, false)
        val device = list[position]
        view.findViewById<TextView>(R.id.station_label).text = device.station_label
        view.findViewById<TextView>(R.id.zone_label).text = device.zone_label
        view.findViewById<TextView>(R.id.station_state).text = device.station_state
        return view
    }
}
