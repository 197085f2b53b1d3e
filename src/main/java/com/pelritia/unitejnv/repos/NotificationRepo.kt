/*
 * Reads and writes per-user notification documents in Firestore through the api that FirestoreRepo
 * gets from NotificationApi, with one shared instance given out by the companion's Singleton.
 * Paths nest under UserRepo's collection path, for either ContextStore.userId or a given user id.
 * updateLikeNotification keeps one like notification per feed item: it reads that document,
 * creates it or adds or removes the current user in its likes, and posts the whole document back.
 */
package com.pelritia.unitejnv.repos

import com.google.firebase.firestore.Query
import com.pelritia.unitejnv.apis.NotificationApi
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirestoreRepo
import com.pelritia.unitejnv.enums.ContentIdType
import com.pelritia.unitejnv.enums.NotificationType
import com.pelritia.unitejnv.models.NotificationData
import java.util.Calendar

class NotificationRepo : FirestoreRepo<NotificationData>({ NotificationApi.getInstance() }) {
    companion object : Singleton<NotificationRepo>({ NotificationRepo() }) {
        // Reads ContextStore.userId each time it is called, so the path follows whatever user id
        // is current then.
        fun notificationPath(): String = UserRepo.collectionPath()+"/${ContextStore.userId}/notifications"
        fun userNotificationPath(userId: String): String = UserRepo.collectionPath()+"/$userId/notifications"
    }


    // Null means the query failed, which callers can tell apart from an empty list.
    suspend fun queryNotifications(query: Query): List<NotificationData>? {

        val result = api.getQueryFromFirestore(query, false)

        if(result.isSuccess) {
            return result.value
        } else return null
    }

    // Hands back the value without checking isSuccess; updateLikeNotification takes null as no
    // like notification yet.
    suspend fun getNotification(collectionPath: String, documentId: String): NotificationData? {
        return api.getDocumentFromFirestore(collectionPath, documentId, false).value

    }

    suspend fun updateLikeNotification(collectionPath: String, feedId: String, contentIdType: String, remove: Boolean) {
        // Fixed id per feed item, e.g. feedId "abc" gives "abc+like", so every like on it lands in
        // one document.
        val documentId = feedId+"+like"
        val existing = getNotification(collectionPath, documentId)
        if(existing == null) {
            // Without a like notification there is no like to remove.
            if(remove) return
            val newData = NotificationData()
            newData.notification.notificationType = NotificationType.LIKE
            // Enum valueOf throws IllegalArgumentException if the string names no ContentIdType
            // constant.
            newData.notification.contentIdType = ContentIdType.valueOf(contentIdType)
            newData.notification.contentId = feedId
            newData.notification.likes.add(ContextStore.userId)
            val cal = Calendar.getInstance()
            newData.notification.timestamp = cal.timeInMillis
            api.postDocumentToFirestore(collectionPath, documentId, newData)
        } else {
            if(remove) {
                // The timestamp is left as is on removal, so only new likes move it forward.
                existing.notification.likes.remove(ContextStore.userId)
                api.postDocumentToFirestore(collectionPath, documentId,existing)
            } else {
                existing.notification.likes.add(ContextStore.userId)
                val cal = Calendar.getInstance()
                existing.notification.timestamp = cal.timeInMillis
                api.postDocumentToFirestore(collectionPath, documentId,existing)
            }

        }
    }

    suspend fun postDocumentToFirestore(collectionPath: String, documentPath: String, data: NotificationData) {
        api.postDocumentToFirestore(collectionPath, documentPath, data)
    }
}
