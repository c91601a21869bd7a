/*
 * Feeds a RecyclerView with one header row followed by rows built from ItemData, and sizes the
 * header to span the full grid width. Position 0 is always TYPE_HEAD and wraps the separately
 * supplied headView in a FrameLayout. Each later position p shows items[p - 1] through ItemHolder,
 * and a click on that row passes the item's data to itemClick. setData only replaces the backing
 * list; no notify call is made here. headView must be set before the header holder is created, or
 * the header stays empty.
 */
package com.free.vpn.norderel.main.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.free.fast.swift.vpn.status.R
import com.free.vpn.norderel.R.id
import app.log2.Logger
import app.packages.PackageUtils

class AppListAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Logger {

    companion object {
        const val TYPE_ITEM = 1
        const val TYPE_HEAD = 2

        const val APP_GRID_COUNT = 5
    }

    class ItemHolder(context: Context, parent: ViewGroup) :
        RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_app_list_item, parent, false)) {

        /**
         * The branch follows info.type, not the view type. TYPE_ITEM uses the given title and
         * drawable, while TYPE_HEAD takes the name and icon from an AppInfo's extra and loads the
         * icon with Glide.
         */
        fun bindData(info: ItemData) {
            when (info.type) {
                TYPE_ITEM -> {
                    itemView.findViewById<TextView>(id.textTitle).text = info.title
                    if (info.icon != null) {
                        // Errors from setting the drawable are swallowed, leaving whatever icon
                        // the recycled view last showed.
                        try {
                            itemView.findViewById<ImageView>(id.imageIcon).setImageDrawable(info.icon)
                        } catch (e: Throwable) {
                        }
                    }
                }

                TYPE_HEAD -> {
                    // Items whose data is not a PackageUtils.AppInfo leave the recycled view's
                    // previous title and icon in place.
                    if (info.data is PackageUtils.AppInfo) {
                        itemView.findViewById<TextView>(id.textTitle).text = info.data.extra?.name
                        Glide
                            .with(itemView.findViewById<ImageView>(id.imageIcon))
                            .load(info.data.extra?.icon)
                            .into(itemView.findViewById<ImageView>(id.imageIcon))
                    }
                }
            }
        }
    }

    /**
     * Bare container that onCreateViewHolder fills with headView.
     */
    class HeadHolder(context: Context) : RecyclerView.ViewHolder(FrameLayout(context))

    class ItemData(val type: Int, val title: String, val icon: Drawable?, val data: Any)

    /**
     * Receives the ItemData.data of the clicked row, not the ItemData itself.
     */
    var itemClick: ((Any) -> Unit)? = null

    private val items = mutableListOf<ItemData>()

    fun setData(data: List<ItemData>) {
        items.clear()
        items.addAll(data)
    }

    var headView: View? = null

    override val TAG: String
        get() = "app-list"

    /**
     * Position alone decides the type: index 0 is the header whatever items holds.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> TYPE_HEAD
            else -> TYPE_ITEM
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            // With a spanCount of 5, for example, the header fills a whole row and items take one
            // cell each, five to a row. Other layout managers get no span lookup.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return when (getItemViewType(position)) {
                        TYPE_ITEM -> {
                            1
                        }

                        else -> {
                            layoutManager.spanCount
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEAD -> {
                HeadHolder(context).apply {
                    (itemView as ViewGroup).apply {
                        // If headView is null, the header is an empty FrameLayout.
                        headView?.run {
                            addView(this)
                        }
                    }
                }
            }

            else -> ItemHolder(context, parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is ItemHolder -> {
                // Skips the header row, so position 3 maps to items[2].
                val data = items[position - 1]
                holder.bindData(data)
                holder.itemView.setOnClickListener {
                    itemClick?.invoke(data.data)
                }
            }
        }
    }

    // one extra row at position 0 for the head view
    override fun getItemCount(): Int {
        return items.size + 1
    }

}
