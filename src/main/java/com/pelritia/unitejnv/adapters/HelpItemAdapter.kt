package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R

class HelpItemAdapter(private val context: AppCompatActivity, private val helps: List<String>): RecyclerView.Adapter<HelpItemAdapter.CustomViewHolder>() {
    class CustomViewHolder (view: View): RecyclerView.ViewHolder (view)


    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {

        // The first entry is skipped; items start at index 1
        val titleView  = holder.itemView.findViewById<TextView>(R.id.help_item_text)
        /**
         * Position 0 shows helps[1], so row n always reads entry n + 1.
         */
        val title = helps[position + 1]
        titleView.text = title
    }

    override fun getItemCount(): Int {
        // The count leaves out the skipped first entry, so 4 strings give 3 rows. helps must hold
        // at least one entry.
        return helps.size - 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //on utilise le layoutInflator pour recuperer la classe de l'item de liste every time it is needed.
        val cellForRow = layoutInflator.inflate(R.layout.help_list_item, parent, false)


        //On retourne un nouveau viewholder
        return CustomViewHolder(cellForRow)
    }
}
