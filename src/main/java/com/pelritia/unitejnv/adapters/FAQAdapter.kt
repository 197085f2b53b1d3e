/*
 * Lists FAQ entries as numbered question cards whose answers expand and collapse on tap. Each FAQ
 * model's isExpand flag holds the expansion state, so a bind only reads it. The click handler
 * flips the flag and asks RecyclerView to rebind just that row, which swaps the arrow icon and the
 * answer's visibility.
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
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.models.FAQ
import com.pelritia.unitejnv.models.FAQs

class FAQAdapter constructor(
	private val context : AppCompatActivity,
	private val faqs : FAQs
) : RecyclerView.Adapter<FAQAdapter.CustomViewHolder>() {

	override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : CustomViewHolder {

		val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
			R.layout.faq_layout, parent, false
		)
		return CustomViewHolder(view)

	}

	override fun getItemCount() : Int {
		// The row count comes from the list inside the FAQs wrapper.
		return faqs.FAQs.size
	}

	override fun onBindViewHolder(holder : CustomViewHolder, position : Int) {

		val model : FAQ = faqs.FAQs[position]
		val questTxt : TextView = holder.view.findViewById(R.id.question_text)
		val answerTxt : TextView = holder.view.findViewById(R.id.answer_text)
		val cardView : CardView = holder.view.findViewById(R.id.card_view)
		val imageView : ImageView = holder.view.findViewById(R.id.image_view)
		// Numbering starts at 1, so position 0 shows "1. " before its question.
		questTxt.text = "${position + 1}. ${model.question}"
		answerTxt.text = model.answer

		// Both branches set the icon and the visibility, so a recycled card never keeps the state
		// of the FAQ it showed before.
		if(model.isExpand) {
			imageView.setImageResource(R.drawable.up_icon)
			answerTxt.visibility = View.VISIBLE
		}
		else {
			imageView.setImageResource(R.drawable.down_icon)
			answerTxt.visibility = View.GONE
		}

		cardView.setOnClickListener {
			// The flag lives on the model, not the view, so an open answer stays open after
			// scrolling away and back.
			model.isExpand = !model.isExpand
			notifyItemChanged(position)
		}


	}

	class CustomViewHolder(val view : View) : RecyclerView.ViewHolder(view)


}
