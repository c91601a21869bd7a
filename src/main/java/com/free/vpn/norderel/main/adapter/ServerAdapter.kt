package com.free.vpn.norderel.main.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.RecyclerView
import com.free.fast.swift.vpn.status.R
import com.miderex.sdk.exposed.model.Server

/**
 * The server list: group headers (a country) each followed by its servers (cities), with the
 * flag, the premium mark, the measured delay and the current server marked. A tap on a server
 * hands its Server to the listener given to setServerSelect.
 */
class ServerAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Headers use only isGroup and name. A delay below 0 means not measured and shows as empty.
     */
    class Item(
        val isGroup: Boolean,
        @DrawableRes val flag: Int = 0,
        val name: String = "",
        val tier: Int = 0,
        val isPremium: Boolean = false,
        val isCurrent: Boolean = false,
        var delay: Int = -1,
        val server: Server? = null
    )

    private val items = ArrayList<Item>()

    private var serverSelect: ((Any) -> Unit)? = null

    fun setServerSelect(listener: (Any) -> Unit) {
        serverSelect = listener
    }

    fun setData(list: List<Item>) {
        items.clear()
        items.addAll(list)
        // New items start at delay -1, so rows show no delay until updateItemDelay runs for them.
        notifyDataSetChanged()
    }

    /** Shows the delay measured for server on every row of that server. */
    fun updateItemDelay(server: Server, delay: Int) {
        // Every row with that id is updated, and an id with no row changes nothing.
        items.forEachIndexed { index, item ->
            if (item.server?.serverId == server.serverId) {
                item.delay = delay
                notifyItemChanged(index)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * 0 is a header and 1 a server row, and onCreateViewHolder picks the layout by the same
     * numbers.
     */
    override fun getItemViewType(position: Int): Int = if (items[position].isGroup) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == 0) R.layout.layout_server_group_item else R.layout.layout_server_item
        return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        view.findViewById<TextView>(com.free.vpn.norderel.R.id.textName).text = item.name
        if (item.isGroup) {
            return
        }
        view.findViewById<ImageView>(com.free.vpn.norderel.R.id.imageFlag).setImageResource(item.flag)
        view.findViewById<ImageView>(com.free.vpn.norderel.R.id.imagePremium).visibility =
            if (item.isPremium) View.VISIBLE else View.GONE
        view.findViewById<TextView>(com.free.vpn.norderel.R.id.textDelay).text =
            if (item.delay < 0) "" else "${item.delay}ms"
        view.findViewById<ImageView>(com.free.vpn.norderel.R.id.imageSelect).isSelected = item.isCurrent
        // Set on each bind, so a recycled row hands over the server of the item it now shows.
        view.setOnClickListener {
            item.server?.let { serverSelect?.invoke(it) }
        }
    }
}
