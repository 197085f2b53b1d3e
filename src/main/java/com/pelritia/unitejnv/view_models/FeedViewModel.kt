/*
 * Connects feed screens to the feed repository and paging helper. Reads are returned as LiveData,
 * and writes for new posts and comments run in viewModelScope. A new post is written first, and
 * the feed id it returns keys a WorkManager job, so images or video upload in the background while
 * the posting activity closes. Both post methods need new_post_progress_bar in the activity's
 * layout, and both clear the shared ContextStore.processing flag once the write completes.
 */
package com.pelritia.unitejnv.view_models

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.github.ybq.android.spinkit.SpinKitView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.UploadWorker
import com.pelritia.unitejnv.common.VideoUploadWorker
import com.pelritia.unitejnv.enums.Category
import com.pelritia.unitejnv.enums.FeedReportType
import com.pelritia.unitejnv.enums.ImageUploadOption
import com.pelritia.unitejnv.enums.Type
import com.pelritia.unitejnv.helpers.DataSourceHelper
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.Comment
import com.pelritia.unitejnv.models.FeedData
import com.pelritia.unitejnv.repos.FeedRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedViewModel : ViewModel() {

    /**
     * Both singletons are fetched lazily, only when a method first needs them.
     */
    private val feedRepo by lazy { FeedRepo.getInstance() }
    private val dataSourceHelper by lazy { DataSourceHelper.getInstance() }

    fun fetchFeedsFromFirestore(
        path: String,
        category: Category,
        type: Type,
        isState: Boolean,
        isJNV: Boolean,
        isUserFeed: Boolean = false,
        feedReportType: FeedReportType? = null
    ):
            LiveData<PagedList<FeedData>> {
        // Every filter is passed through unchanged, and the helper builds the paged query, so rows
        // load page by page rather than all at once.
        return dataSourceHelper.fetchLiveFeedPagedList(
            path, category, type, isState,
            isJNV, isUserFeed, feedReportType
        )
    }

    fun pushFeedToFirestore(
        activity: AppCompatActivity,
        path: String,
        feedData: FeedData
    ) {
        // The spinner is looked up in the caller's layout and stays visible until the repository
        // write returns.
        val progressBar = activity.findViewById<SpinKitView>(R.id.new_post_progress_bar)
        progressBar.visibility = View.VISIBLE

        viewModelScope.launch {

            // Suspends until the repository returns the new feed's id, which the background
            // workers need in order to attach media to it.
            val feedId = feedRepo.pushFeedToFirestore(path, feedData)

            // A post without images is finished as soon as the write returns, and everything else
            // hands image upload to UploadWorker.
            if (feedData.feed.feedImages.isEmpty()) {
                progressBar.visibility = View.GONE
                ContextStore.processing = false
                showConfirmation(
                    activity, "Successful..!", false
                ) {
                    activity.finish()
                }
            } else {
                //Upload images in the background
                withContext(Dispatchers.IO) {
                    val feedIdKey = "feed_id"
                    val typeKey = "type"

                    // The worker input carries the feed id and the upload kind as the enum's name
                    // string, so UploadWorker can tell feed images from other ImageUploadOption
                    // cases.
                    val imageUploadData = workDataOf(feedIdKey to feedId,
                        typeKey to ImageUploadOption.FEED_IMAGE.toString())

                    val request = OneTimeWorkRequestBuilder<UploadWorker>().setInputData(imageUploadData).build()
                    // The confirmation appears right after enqueueing, not after the upload ends,
                    // and the activity finishes while the work stays queued.
                    WorkManager.getInstance(activity).enqueue(request)
                }

                progressBar.visibility = View.GONE
                ContextStore.processing = false
                showConfirmation(
                    activity, "Successfully create post and photos are uploaded in the background. Please don't turn off the internet."
                    , false
                ) {
                    activity.finish()
                }
            }
        }
    }

    fun pushVideoFeedToFirestore(
        activity: AppCompatActivity,
        path: String,
        feedData: FeedData
    ) {
        val progressBar = activity.findViewById<SpinKitView>(R.id.new_post_progress_bar)
        progressBar.visibility = View.VISIBLE

        viewModelScope.launch {

            val feedId = feedRepo.pushFeedToFirestore(path, feedData)
            // A null videoUrl means there is no video, so the activity finishes with no
            // confirmation dialog, unlike the image path.
            if (feedData.feed.videoUrl == null) {
                progressBar.visibility = View.GONE
                ContextStore.processing = false
                activity.finish()
            } else {
                //Upload video in the background
                withContext(Dispatchers.IO) {
                    val feedIdKey = "feed_id"

                    // Only the feed id is sent, and VideoUploadWorker gets no type key.
                    val videoUploadData = workDataOf(feedIdKey to feedId )

                    val request = OneTimeWorkRequestBuilder<VideoUploadWorker>().setInputData(videoUploadData).build()
                    WorkManager.getInstance(activity).enqueue(request)
                }

                progressBar.visibility = View.GONE
                ContextStore.processing = false
                showConfirmation(
                    activity, "Successfully create post and video is uploaded in the background. Please don't turn off the internet."
                    , false
                ) {
                    activity.finish()
                }
            }
        }
    }

    fun fetchFeedFromFirestore(
        collectionPath: String, documentPath: String
    ): LiveData<FeedData?> {
        // The repository's LiveData is returned unchanged, and its value type allows null.
        return feedRepo.fetchFeedFromFirestore(collectionPath, documentPath)
    }

    fun updateComments(
        collectionPath: String, documentPath: String, comments: List<Comment>
    ) {
        // This is fire-and-forget: the caller gets no result or error, and the write is cancelled
        // if the ViewModel is cleared before it finishes.
        viewModelScope.launch {
            feedRepo.updateComments(collectionPath, documentPath, comments)
        }
    }
}
