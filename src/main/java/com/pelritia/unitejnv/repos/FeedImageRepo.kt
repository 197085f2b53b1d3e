/*
 * Writes feed images to Firestore through FeedImageApi, which FirestoreRepo receives through a
 * lambda, and a Singleton companion supplies the shared instance.
 */
package com.pelritia.unitejnv.repos

import com.pelritia.unitejnv.apis.FeedImageApi
import com.pelritia.unitejnv.common.Singleton
import com.pelritia.unitejnv.common.firebase.FirestoreRepo
import com.pelritia.unitejnv.models.FeedImage

class FeedImageRepo : FirestoreRepo<FeedImage>({FeedImageApi.getInstance()}){

    // The caller picks both paths, so the document id is chosen outside this repo.
    suspend fun pushImageToFirestore(collectionPath: String, documentPath: String, feedImage: FeedImage){
        api.postDocumentToFirestore(collectionPath, documentPath, feedImage)
    }



    companion object : Singleton<FeedImageRepo>(::FeedImageRepo)
}
