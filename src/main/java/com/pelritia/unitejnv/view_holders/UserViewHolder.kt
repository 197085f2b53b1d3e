/*
 * Fills one list row with a User's name, jnv value, state and profile image, and makes the row
 * open ProfileActivity when tapped. The click handler sends ProfileActivity one of two extras:
 * "isCurrentUser" when the row's user is the signed-in user in ContextStore, otherwise that user's
 * "userId".
 */
package com.pelritia.unitejnv.view_holders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.activities.ProfileActivity
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.helpers.RouterHelper
import com.pelritia.unitejnv.models.User
import com.pelritia.unitejnv.utils.scanForActivity
import com.pelritia.unitejnv.utils.setFromLocalOrUrl

class UserViewHolder(val view: View):RecyclerView.ViewHolder(view){

    /**
     * Looks up the four child views by id on every call, then overwrites all of them, so a
     * recycled row shows nothing left over from its previous user.
     */
    fun bind(user: User){
        val userNameTextView : TextView = view.findViewById(R.id.user_name)
        val userJNVTextView : TextView = view.findViewById(R.id.user_jnv)
        val userStateTextView : TextView = view.findViewById(R.id.user_state)
        val userImageView : SimpleDraweeView = view.findViewById(R.id.user_image_view)
        userNameTextView.text = user.name
        userJNVTextView.text = user.jnv
        userStateTextView.text = user.state
        // The image is requested at 200x200; a user without one gets the empty image.
        user.profileImage?.let { userImageView.setFromLocalOrUrl(it,200,200) } ?: userImageView.setImageURI(null as String?)

        // The tap handler is attached only when scanForActivity finds an Activity behind the
        // view's context, because the launch needs an Activity to start from.
        scanForActivity(view.context)?.let { activity ->
            view.setOnClickListener {
                RouterHelper.launchActivity(context = activity, className = ProfileActivity::class.java) {
                    // Comparing against ContextStore.userId means the signed-in user's own row
                    // opens the profile as the current user instead of passing their id.
                    if(user.userId == ContextStore.userId){
                        it.putExtra("isCurrentUser", true)
                    }else{
                        it.putExtra("userId",user.userId)
                    }

                }
            }
        }

    }
}
