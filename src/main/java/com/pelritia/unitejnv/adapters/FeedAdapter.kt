/*
 * Shows a paged feed whose rows come in three layouts, text, image and video, chosen by the
 * ordinal of each item's feed type. getItemViewType turns an item into that ordinal, and
 * onCreateViewHolder inflates the matching layout and holder. onBindViewHolder repeats the same
 * check to cast the holder, then hands it the feed along with the report and isUserFeed flags
 * given at construction. The DiffUtil callback lets the paged list rebind only rows whose feed
 * changed.
 */
package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.enums.FeedType
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.view_holders.FeedImageViewHolder
import com.pelritia.unitejnv.view_holders.FeedTextViewHolder
import com.pelritia.unitejnv.view_holders.FeedVideoViewHolder

class FeedAdapter(private val context: AppCompatActivity, private val report: Boolean = false, private val isUserFeed: Boolean = false)
    :PagedListAdapter<FeedData, RecyclerView.ViewHolder>(FEED_ITEM_COMPARATOR) {


    companion object {
        /**
         * Rows are matched by feedId and redrawn only when their feed values differ by equality;
         * nothing else in FeedData takes part in the comparison.
         */
        private val FEED_ITEM_COMPARATOR = object : DiffUtil.ItemCallback<FeedData>() {
            override fun areItemsTheSame(oldItem: FeedData, newItem: FeedData): Boolean =
                oldItem.feed.feedId == newItem.feed.feedId

            override fun areContentsTheSame(oldItem: FeedData, newItem: FeedData): Boolean =
                oldItem.feed == newItem.feed
        }
    }

    override fun getItemViewType(position: Int): Int {
        val feedItem = getItem(position)
        // A null item is a placeholder the paged list has not loaded yet; it gets view type 0, the
        // ordinal of whichever FeedType constant comes first.
        return if (feedItem != null) feedItem.feed.feedType.ordinal else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (viewType == FeedType.TEXT.ordinal){
            val view: View = inflater.inflate(R.layout.feed_text_list_item, parent, false)
            return FeedTextViewHolder(view)
        } else if (viewType == FeedType.IMAGE.ordinal){
            val view: View = inflater.inflate(R.layout.feed_image_list_item, parent, false)
            return FeedImageViewHolder(view)
        } else if (viewType == FeedType.VIDEO.ordinal){
            val view: View = inflater.inflate(R.layout.feed_video_list_item, parent, false)
            return FeedVideoViewHolder(view)
        } else {
            // Any view type other than the three known ordinals falls back to the text layout, so
            // a holder is always returned.
            val view: View = inflater.inflate(R.layout.feed_text_list_item, parent, false)
            return FeedTextViewHolder(view)
        }


    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val feedItem = getItem(position)
        // Placeholders get no bind call, and a type outside the three known ordinals is also left
        // unbound here, even though onCreateViewHolder gave it a text holder; each branch's cast
        // relies on matching the holder class chosen for that same ordinal.
        if (feedItem != null){
            val feed = feedItem.feed
            val viewType = getItemViewType(position)
            if (viewType == FeedType.TEXT.ordinal){
                val feedHolder = holder as FeedTextViewHolder
                feedHolder.bind(feed, report, isUserFeed)
            } else if (viewType == FeedType.IMAGE.ordinal) {
                val feedHolder = holder as FeedImageViewHolder
                feedHolder.bind(feed, report, isUserFeed)

            } else if (viewType == FeedType.VIDEO.ordinal){
                val feedHolder = holder as FeedVideoViewHolder
                feedHolder.bind(feed, report, isUserFeed)
            }
        }
    }
}
