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
import com.pelritia.unitejnv.enums.FeedReportType
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.view_models.FeedViewModel

/**
 * report is handed to FeedAdapter; feedReportType chooses the reported-help query instead of the
 * normal help feed. type, isState and isJNV give the scope: the JNV tab by default, the Public and
 * State tabs in FeedFragments.kt.
 */
open class JNVHelpFragment(
    private val report: Boolean,
    private val feedReportType: Boolean,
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
        val activity = activity as AppCompatActivity
        // report only affects the adapter; which query runs is decided separately below.
        val feedAdapter = FeedAdapter(activity, report)
        recyclerView.apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = feedAdapter
        }

        val viewModel = ViewModelProviders.of(this).get(FeedViewModel::class.java)
        // The report query passes false for both booleans and adds FeedReportType.HELP; the normal
        // query passes the tab's scope with no report type.
        if (feedReportType){
            // feedReportType is a named argument, and the arguments before it stay positional.
            viewModel.fetchFeedsFromFirestore(FeedRepo.feedPath(), Category.HELP, type, false, false,
                feedReportType = FeedReportType.HELP)
                .observe(
                viewLifecycleOwner,
                Observer<PagedList<FeedData>> { data ->
                    feedAdapter.submitList(data)
                })

        }else{
            // Same call as in JNVAnnouncementFragment, with the category HELP.
            viewModel.fetchFeedsFromFirestore(FeedRepo.feedPath(), Category.HELP, type, isState, isJNV)
                .observe(
                    viewLifecycleOwner,
                    Observer<PagedList<FeedData>> { data ->
                        feedAdapter.submitList(data)
                    })

        }

    }


}
