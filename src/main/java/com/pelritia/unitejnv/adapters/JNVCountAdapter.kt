/*
 * Shows one card per JNV of a single State, labelled with the JNV's name and count. The row count
 * and the text are read straight from state.jnvs when the RecyclerView asks, so the list reflects
 * whatever that State holds at that moment.
 */
package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.models.State

class JNVCountAdapter(
    private val context: AppCompatActivity,
    private val state: State
):RecyclerView.Adapter<JNVCountAdapter.CustomViewHolder>() {
    class CustomViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        fun getView(): View {
            return view
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // Inflates single_card_layout without attaching it to the parent, since RecyclerView adds
        // the row view itself.
        val inflater=context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view=inflater.inflate(R.layout.single_card_layout,parent,false)
        return CustomViewHolder(view)
    }

    override fun getItemCount(): Int {
        return state.jnvs.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val jnv=state.jnvs[position]
        val textView=holder.getView().findViewById<TextView>(R.id.textView)

        // For example, a JNV with jnvName "A" and jnvCount 12 reads "A : 12".
        textView.text="${jnv.jnvName} : ${jnv.jnvCount}"
    }
}
