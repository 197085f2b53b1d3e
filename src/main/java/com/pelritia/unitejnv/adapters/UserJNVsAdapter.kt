/*
 * Lists a user's JNV study entries, rendering each through Html.fromHtml in one of two formats
 * chosen by isJNV. With isJNV the text is a plain comma-separated line and the close button is
 * shown. Otherwise the entry reads as a sentence with bold markup. The close listener removes the
 * entry from the mutable list passed in, so the caller's list changes too, and then every row is
 * redrawn.
 */
package com.pelritia.unitejnv.adapters

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.models.UserJNVs

class UserJNVsAdapter(
    private val context: AppCompatActivity,
    private val userJNVs:MutableList<UserJNVs>,
    private val isJNV:Boolean
):RecyclerView.Adapter<UserJNVsAdapter.CustomViewHolder>() {
    class CustomViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun getView(): View {
            return view
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val inflater=context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view=inflater.inflate(R.layout.user_details_list_item,parent,false)
        return CustomViewHolder(view)
    }

    override fun getItemCount(): Int {
        return userJNVs.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val userJNV=userJNVs[position]
        val imageView=holder.getView().findViewById<ImageView>(R.id.imageView)
        val textView=holder.getView().findViewById<TextView>(R.id.textView)
        val closeButton=holder.getView().findViewById<ImageView>(R.id.closeButton)

        if(isJNV){
            // For example, jnv "A", state "B", startYear 2010 and endYear 2017 gives "A, B, 2010 -
            // 2017".
            val text="${userJNV.jnv}, ${userJNV.state}, ${userJNV.startYear} - ${userJNV.endYear}"
            textView.text=Html.fromHtml(text)
            closeButton.visibility=View.VISIBLE
            imageView.setImageResource(R.drawable.study_icon)
        }
        else{
            // The <b> tags take effect only because this string goes through Html.fromHtml.
            val text="Studied at <b>${userJNV.jnv}, ${userJNV.state}</b> from <b>${userJNV.startYear} - ${userJNV.endYear}</b>"
            textView.text=Html.fromHtml(text)
            imageView.setImageResource(R.drawable.study_icon)
        }

        // Removes this entry from the list and refreshes all items
        closeButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // notifyDataSetChanged rebinds the rows, so each listener is recreated with the
                // new position of its row.
                userJNVs.removeAt(position)
                this@UserJNVsAdapter.notifyDataSetChanged()
            }
        })
    }
}
