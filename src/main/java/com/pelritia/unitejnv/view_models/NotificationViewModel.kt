/*
 * Exposes a paged live list of notifications for a path and keeps one comment notification per
 * feed item, adding each new comment to it. Both helpers are singletons fetched lazily on first
 * use. The comment update runs on the IO dispatcher in the view model's scope, so it is cancelled
 * when the view model is cleared.
 */
package com.pelritia.unitejnv.view_models

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.paging.PagedList
import com.pelritia.unitejnv.enums.ContentIdType
import com.pelritia.unitejnv.enums.NotificationType
import com.pelritia.unitejnv.helpers.DataSourceHelper
import com.pelritia.unitejnv.models.Comment
import com.pelritia.unitejnv.models.NotificationData
import com.pelritia.unitejnv.repos.NotificationRepo
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NotificationViewModel : ViewModel() {

    private val dataSourceHelper: DataSourceHelper by lazy { DataSourceHelper.getInstance() }
    private val notificationRepo: NotificationRepo by lazy { NotificationRepo.getInstance() }

    fun fetchNotificationsFromFirestore(path: String): LiveData<PagedList<NotificationData>> =
        dataSourceHelper.fetchLiveNotificationPagedList(path)

    fun updateCommentNotification(collectionPath: String, feedId: String, contentIdType: String, comment: Comment) {
        viewModelScope.launch(Dispatchers.IO) {
            // The id is derived from the feed id, so every comment on one item targets the same
            // document; for example, feed "abc" gives "abc+comment".
            val id = "$feedId+comment"
            //check if exists
            val notificationData = notificationRepo.getNotification(collectionPath, id)
            // No document exists yet, so a new comment notification is built; valueOf throws if
            // contentIdType names no ContentIdType constant.
            if (notificationData == null) {
                val newData = NotificationData()
                newData.notification.notificationType = NotificationType.COMMENT
                newData.notification.contentIdType = ContentIdType.valueOf(contentIdType)
                newData.notification.contentId = feedId
                newData.notification.comments.add(comment)
                //date
                val c = Calendar.getInstance()
                newData.notification.timestamp = c.timeInMillis
                notificationRepo.postDocumentToFirestore(collectionPath, id, newData)
            } else {
                // The document already exists, so the comment is appended and the timestamp set to
                // now, then the whole object is written back under the same id.
                notificationData.notification.comments.add(comment)
                val c = Calendar.getInstance()
                notificationData.notification.timestamp = c.timeInMillis
                notificationRepo.postDocumentToFirestore(collectionPath, id, notificationData)
            }
        }
    }
}
