/*
 * Feeds a ViewPager a fixed set of intro slides, pairing each drawable in slideImages with the
 * description at the same index in slideDescs. instantiateItem inflates a page, fills it and adds
 * it to the container, then returns the view itself as the page key. isViewFromObject matches on
 * that key, and destroyItem removes the same view again.
 */
package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.pelritia.unitejnv.R

class SliderAdapter(private val context: Context):PagerAdapter() {

    /**
     * The size of this array sets the page count, so slideDescs must have at least as many entries
     * or instantiateItem would index past its end.
     */
    private var slideImages:IntArray= intArrayOf(
        R.drawable.slide_image1,
        R.drawable.slide_image2,
        R.drawable.slide_image3,
        R.drawable.slide_image4,
    )

    private var slideDescs= arrayOf(
        "A platform to connect all the JNV Alumni",
        "Share your memory with your friends as well as to the whole JNV community",
        "Make friends and share happiness",
        "Chat with friends and do many more"
    )

    private var layoutInflater:LayoutInflater?=null

    /**
     * True only when the view is the very object that instantiateItem returned for that page.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view==`object`
    }

    override fun getCount(): Int {
        return slideImages.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layoutInflater=context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view:View?=layoutInflater?.inflate(R.layout.slider_layout,container,false)

        view?.let {
            val slideImageView=view.findViewById<ImageView>(R.id.slide_image)
            val slideDesc=view.findViewById<TextView>(R.id.slide_desc)

            slideImageView.setImageResource(slideImages[position])
            slideDesc.text=slideDescs[position]

            container.addView(view)
            return view
        }

        return Any()

    }

    override fun destroyItem(container: ViewGroup,position: Int, `object`: Any) {
        container.removeView(`object` as RelativeLayout)
    }



}
