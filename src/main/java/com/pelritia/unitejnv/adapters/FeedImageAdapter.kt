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
 * The list is fixed at construction and never changed here, so the count is its size.
 */
class FeedImageAdapter(private val context: AppCompatActivity, private val feedImages: List<FeedImage>): RecyclerView.Adapter<FeedImageAdapter.CustomViewHolder>() {

    /**
     * Only the inflated view is held, so feed_image_view is looked up again on every bind.
     */
    class CustomViewHolder(val view: View) : RecyclerView.ViewHolder(view)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {

        val layoutInflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //on utilise le layoutInflator pour recuperer la classe de l'item de liste every time it is needed.
        val cellForRow = layoutInflator.inflate(R.layout.image_recycler_list_item, parent, false)


        //On retourne un nouveau viewholder
        return CustomViewHolder(cellForRow)
    }

    override fun getItemCount(): Int {
        return feedImages.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val image = feedImages[position]
        //On va chercher le imageView et on set l'image a  partir de l'url
        val imageView  = holder.view.findViewById<SimpleDraweeView>(R.id.feed_image_view)
        // Requests the image at 600 by 600. FullSizeImageAdapter uses 1000 by 1000 for the same
        // FeedImage.
        imageView.setFromLocalOrUrl(image, 600, 600)
    }


}
