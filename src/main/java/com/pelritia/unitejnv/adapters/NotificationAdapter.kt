/*
 * Shows a paged list of notifications in a single layout, so no view type is needed. The inline
 * DiffUtil callback treats two entries as the same row when their notificationId matches, and
 * redraws that row only when the notification values differ by equality. Each bind takes the
 * notification out of its NotificationData wrapper and hands it to NotificationViewHolder.
 */
package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.models.NotificationData
import com.pelritia.unitejnv.view_holders.NotificationViewHolder

class NotificationAdapter(private val context: AppCompatActivity): PagedListAdapter<NotificationData, RecyclerView.ViewHolder> (object :
    DiffUtil.ItemCallback<NotificationData>() {
    override fun areItemsTheSame(oldItem: NotificationData, newItem: NotificationData): Boolean =
        oldItem.notification.notificationId == newItem.notification.notificationId

    override fun areContentsTheSame(oldItem: NotificationData, newItem: NotificationData): Boolean =
        oldItem.notification == newItem.notification
}) {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val cellForRow = layoutInflater.inflate(R.layout.notification_list_item, parent, false)
        return NotificationViewHolder(cellForRow)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val notificationItem = getItem(position)
        // A null item is an unloaded placeholder of the paged list; its row is inflated but left
        // without a bind.
        if (notificationItem != null){
            val notification = notificationItem.notification

            val viewHolder = holder as NotificationViewHolder
            viewHolder.bind(notification)
        }
    }
}
