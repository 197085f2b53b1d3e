/*
 * Shows a paged list of users, inflating user_list_item rows as UserViewHolder and handing each
 * loaded UserData's user to bind. The DiffUtil callback lets the paged list work out updates. Two
 * entries count as the same item when their userIds match, and as unchanged when their user
 * objects compare equal.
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
import com.pelritia.unitejnv.models.UserData
import com.pelritia.unitejnv.view_holders.UserViewHolder

class UserAdapter(
    private val context: AppCompatActivity
):PagedListAdapter<UserData,RecyclerView.ViewHolder>(
    object : DiffUtil.ItemCallback<UserData>() {
        override fun areItemsTheSame(oldItem: UserData, newItem: UserData): Boolean {
            return oldItem.user.userId==newItem.user.userId
        }

        override fun areContentsTheSame(oldItem: UserData, newItem: UserData): Boolean {
            return oldItem.user==newItem.user
        }

    }
){
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater=context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view=inflater.inflate(R.layout.user_list_item,parent,false)
        return UserViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val userData=getItem(position)
        // getItem may return null for a position whose data is not loaded yet, and such a row is
        // left as inflated and unbound.
        userData?.let {
            holder as UserViewHolder
            val user=userData.user
            holder.bind(user)
        }
    }
}
