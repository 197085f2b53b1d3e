package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.models.FeedImage
import com.pelritia.unitejnv.utils.setFromLocalOrUrl

/**
 * This has the same shape as FeedImageAdapter but uses the full_size_image_item layout and a
 * larger requested size.
 */
class FullSizeImageAdapter(private val context: AppCompatActivity, private val feedImages: List<FeedImage>): RecyclerView.Adapter<FullSizeImageAdapter.CustomViewHolder>() {

    class CustomViewHolder(val view: View) : RecyclerView.ViewHolder(view)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {

        val layoutInflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //on utilise le layoutInflator pour recuperer la classe de l'item de liste every time it is needed.
        val cellForRow = layoutInflator.inflate(R.layout.full_size_image_item, parent, false)


        //On retourne un nouveau viewholder
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return feedImages.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val image = feedImages[position]
        //On va chercher le imageView et on set l'image a  partir de l'url
        val imageView  = holder.view.findViewById<SimpleDraweeView>(R.id.imageView)
        // Requests the image at 1000 by 1000.
        imageView.setFromLocalOrUrl(image, 1000, 1000)
    }


}
