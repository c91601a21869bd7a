/*
 * Reports home list scrolling to analytics: one action whenever a drag starts, and another when
 * scrolling settles near the end of the list.
 */
package com.free.vpn.norderel.main

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.events.PageEventLogger

/**
 * 列表上拉及滑动到接近底部时的事件统计
 */
internal class AppLayoutScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            PageEventLogger.trackPageAction("home_pull_up", "")
        } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val layoutManager = recyclerView.layoutManager as GridLayoutManager
            val totalItemCount = layoutManager.itemCount
            val pos = layoutManager.findLastCompletelyVisibleItemPosition()
            val delta = totalItemCount - pos
            // Example: with 40 items and position 36 as the last fully visible one, delta is 4 and
            // the end action fires. If no item is fully visible, pos is -1.
            if (delta <= 5) {
                PageEventLogger.trackPageAction("home_pull_up_end", "")
            }
        }
    }
}
