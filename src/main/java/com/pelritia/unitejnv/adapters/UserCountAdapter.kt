/*
 * Lists per-state user counts as expandable cards, and each State's isExpand flag lives on the
 * model rather than in the view. onBindViewHolder builds a fresh LinearLayoutManager and
 * JNVCountAdapter for the nested list on every bind, then shows or hides that list from isExpand.
 * Tapping the card flips the flag and asks for the row to be rebound, which redraws both the arrow
 * and the list.
 */
package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.models.State
import com.pelritia.unitejnv.models.UserCount

/**
 * One row per state. Each row nests a JNVCountAdapter listing that state's JNVs and can be
 * expanded or collapsed.
 */
class UserCountAdapter(
    private val context: AppCompatActivity,
    private val userCount:UserCount
):RecyclerView.Adapter<UserCountAdapter.CustomViewHolder>() {
    class CustomViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun getView(): View {
            return view
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val inflater=context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view=inflater.inflate(R.layout.user_count_list_item,parent,false)
        return CustomViewHolder(view)
    }

    override fun getItemCount(): Int {
        // There is one row per entry in userCount.states, and an empty list shows nothing.
        return userCount.states.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val state: State =userCount.states[position]
        val textView=holder.getView().findViewById<TextView>(R.id.state_text)
        val recyclerView=holder.getView().findViewById<RecyclerView>(R.id.recycler_view)
        val cardView=holder.getView().findViewById<CardView>(R.id.card_view)
        val imageView=holder.getView().findViewById<ImageView>(R.id.image_view)

        // For example, a state with stateName "B" and stateCount 40 reads "B : 40".
        textView.text="${state.stateName} : ${state.stateCount}"

        recyclerView.layoutManager=LinearLayoutManager(context)
        recyclerView.adapter=JNVCountAdapter(context,state)

        // Views are recycled, so both branches set the icon and the visibility. Otherwise a row
        // reused from an expanded state would keep the expanded look.
        if(state.isExpand){
            imageView.setImageResource(R.drawable.up_icon)
            recyclerView.visibility=View.VISIBLE
        }
        else{
            imageView.setImageResource(R.drawable.down_icon)
            recyclerView.visibility=View.GONE
        }

        // Toggles the expanded state of this item and redraws it
        cardView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                state.isExpand=!state.isExpand
                notifyItemChanged(position)
            }
        })
    }
}
