/*
 * Shows a paged feed list. onViewCreated attaches a FeedAdapter to the RecyclerView, asks
 * FeedViewModel for a PagedList filtered by the category, scope type and two flags given at
 * construction, and submits each new list to the adapter. The defaults select JNV announcements;
 * because the class is open and every parameter has a default, subclasses reuse this list and
 * change only the filter values.
 */
package com.pelritia.unitejnv.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.FeedAdapter
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.view_models.FeedViewModel

/**
 * The JNV announcements. The other post and announcement tabs (FeedFragments.kt) are this list
 * with their own category and scope.
 */
open class JNVAnnouncementFragment(
    private val category: Category = Category.ANNOUNCEMENT,
    private val type: Type = Type.JNV,
    private val isState: Boolean = true,
    private val isJNV: Boolean = true
) : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view : View = inflater.inflate(R.layout.fragment_feed, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.feed_recycler_view)
        // The cast throws when the fragment has no AppCompatActivity host, so this must run only
        // while attached.
        val activity = activity as AppCompatActivity
        val feedAdapter = FeedAdapter(activity)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = feedAdapter
        }

        // ViewModelProviders.of(this) scopes the model to this fragment, so it is kept across
        // configuration changes while the fragment lives.
        val viewModel = ViewModelProviders.of(this).get(FeedViewModel::class.java)
        // The two booleans are positional; JNVHelpFragment's non-report branch passes the same
        // pair with Category.HELP instead. The observer lives as long as this fragment's view.
        viewModel.fetchFeedsFromFirestore(FeedRepo.feedPath(), category, type, isState, isJNV)
            .observe(
            viewLifecycleOwner,
            Observer<PagedList<FeedData>> { data ->
                feedAdapter.submitList(data)
            }
        )
    }



}
