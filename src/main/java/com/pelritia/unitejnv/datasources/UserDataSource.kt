/*
 * Pages user records from Firestore for a Paging PageKeyedDataSource, building one of three
 * queries by search type. loadInitial builds the first query, fetches up to five users on a
 * GlobalScope coroutine and stores the last returned document in lastDocument. loadAfter rebuilds
 * the query with startAfter on that cursor to fetch the next five, then moves the cursor forward.
 * The page key is a running count of items loaded so far. loadAfter depends on loadInitial having
 * set lastDocument first, since it is lateinit.
 */
package com.pelritia.unitejnv.datasources

import androidx.paging.PageKeyedDataSource
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.pelritia.unitejnv.enums.UserSearchType
import com.pelritia.unitejnv.models.UserData
import com.pelritia.unitejnv.repos.UserDataRepo
import com.pelritia.unitejnv.repos.UserRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class UserDataSource(private val type : UserSearchType, private val searchText : String?, private val stateText: String?, private val jnvText: String?) : PageKeyedDataSource<Int, UserData>() {
    private val firebaseFirestore = FirebaseFirestore.getInstance()
    private val userDataRepo by lazy { UserDataRepo.getInstance() }
    private val userRepo by lazy { UserRepo.getInstance() }
    /**
     * Cursor for the next page, set only when a fetch returns at least one item; if the first page
     * is empty it stays unset.
     */
    private lateinit var lastDocument: DocumentSnapshot

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, UserData>
    ) {
        val query: Query = when (type) {
            // Prefix match on the name: "\uf8ff" closes the range after every name starting with searchText
            UserSearchType.TEXT_SEARCH -> firebaseFirestore.collection(UserDataRepo.collectionPath())
                .orderBy("n")
                .startAt(searchText)
                .endAt(searchText + "\uf8ff").limit(
                    5
                )
            UserSearchType.ADVANCE_SEARCH -> firebaseFirestore.collection(UserDataRepo.collectionPath()).
                whereEqualTo("s",stateText).whereEqualTo("j",jnvText)
                .orderBy("n").limit(5)
            // Classmate search also filters on the current user's passing year; if userRepo.get()
            // returns null, pY is compared against null.
            UserSearchType.CLASSMATE -> {
                val user = userRepo.get()
                firebaseFirestore.collection(UserDataRepo.collectionPath()).
                    whereEqualTo("s",stateText).whereEqualTo("j",jnvText)
                    .whereEqualTo("pY",user?.passingYear)
                    .orderBy("n").limit(5)
            }
        }
        GlobalScope.launch {
            val userDataList = userDataRepo.getUsers(query)
            // A null or empty result calls no callback at all, so no first page is delivered.
            if(!userDataList.isNullOrEmpty()) {
                lastDocument = userDataList[userDataList.size - 1].documentSnapshot!!
                // The next key is the count loaded so far: a first page of 5 users gives key 5.
                callback.onResult(userDataList, null, userDataList.size)
            }
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, UserData>) {

        // Runs on the main dispatcher, unlike loadInitial, which launches on the default one.
        GlobalScope.launch(Dispatchers.Main) {
            var query: Query? = null

            when (type) {
                // query stays null here; the branch below returns an empty list for text search
                // without using it.
                UserSearchType.TEXT_SEARCH -> {}
                UserSearchType.ADVANCE_SEARCH -> query =
                    firebaseFirestore.collection(UserDataRepo.collectionPath())
                        .whereEqualTo("s", stateText).whereEqualTo("j", jnvText)
                        .orderBy("n").startAfter(lastDocument)
                        .limit(5)
                UserSearchType.CLASSMATE -> {
                    val user = userRepo.get()

                    query =
                        firebaseFirestore.collection(UserDataRepo.collectionPath())
                            .whereEqualTo("s", stateText)
                            .whereEqualTo("j", jnvText)
                            .whereEqualTo("pY", user?.passingYear)
                            .orderBy("n").startAfter(lastDocument).limit(5)
                }
            }

            // Text search is not paged beyond the first page
            val userDataList:List<UserData>? =  if(type == UserSearchType.TEXT_SEARCH){
                ArrayList()
            }else{
                userDataRepo.getUsers(query!!)
            }

            if(!userDataList.isNullOrEmpty()){
                lastDocument = userDataList[userDataList.size - 1].documentSnapshot!!
                // The next key adds this page's size to the current key: key 5 plus 5 users gives
                // 10.
                callback.onResult(userDataList, params.key+ userDataList.size)
            }
        }
    }

    /**
     * Pages load only forward from the first page, so nothing is ever loaded before it.
     */
    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, UserData>) {

    }
}
