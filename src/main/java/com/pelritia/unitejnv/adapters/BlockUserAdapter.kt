package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BlockUserAdapter(
    private val context: AppCompatActivity,
    private val userIds: List<String>
) : RecyclerView.Adapter<BlockUserAdapter.CustomViewHolder>() {

    /**
     * The repo is fetched on first use, not when the adapter is built.
     */
    val userRepo by lazy { UserRepo.getInstance() }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        // The inflater comes from the activity, so its theme applies to each row.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.user_list_item, parent, false)
        return CustomViewHolder(view)
    }

    override fun getItemCount(): Int {
        return userIds.size
    }

    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val userId = userIds[position]
        val userNameTextView = holder.view.findViewById<TextView>(R.id.user_name)
        val userJNVTextView = holder.view.findViewById<TextView>(R.id.user_jnv)
        val userStateTextView = holder.view.findViewById<TextView>(R.id.user_state)
        val userImageView = holder.view.findViewById<SimpleDraweeView>(R.id.user_image_view)

        // The user is looked up anew on every bind, and the views are written on the main thread.
        // The image is cleared first, and a result for a user bound earlier is dropped.
        holder.userId = userId
        userImageView.setImageURI(null as String?)
        GlobalScope.launch(Dispatchers.Main) {
            val user = userRepo.getUser(userId)
            if (holder.userId != userId) return@launch
            // If no user is found, the three text fields are set to null.
            userNameTextView.text = user?.name
            userJNVTextView.text = user?.jnv
            userStateTextView.text = user?.state
            // The image is only set when a profile image exists. Otherwise the row keeps the
            // empty image set above.
            user?.profileImage?.let { userImageView.setFromLocalOrUrl(it, 200, 200) }
        }
    }

    class CustomViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /** The user last bound to this row. */
        var userId = ""
    }
}
