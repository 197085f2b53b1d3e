/*
 * Shows the comments of one feed item as rows in a RecyclerView and lets the signed-in user delete
 * their own comments. Each bind sets the text and date at once. It then fetches the author from
 * the user repo on the main dispatcher, and the view holder's comment field decides whether a late
 * result still applies. A long press on an own comment asks for confirmation, removes it from the
 * shared list, redraws, and passes the remaining list with feedId to the feed repo.
 */
package com.pelritia.unitejnv.adapters

import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.common.ContextStore
import com.pelritia.unitejnv.helpers.askForVerification
import com.pelritia.unitejnv.helpers.showConfirmation
import com.pelritia.unitejnv.models.Comment
import com.pelritia.unitejnv.repos.FeedRepo
import com.pelritia.unitejnv.repos.UserRepo
import com.pelritia.unitejnv.utils.safeDismiss
import com.pelritia.unitejnv.utils.setFromLocalOrUrl
import com.pelritia.unitejnv.utils.toCommentDate
import kotlinx.coroutines.Dispatchers.Main
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The comments list is changed in place when deleting, so the caller's list sees the removal too.
 * feedId tells the feed repo which item's comments to update.
 */
class CommentAdapter constructor(private val context: AppCompatActivity, private val feedId : String, private val comments : MutableList<Comment>) : RecyclerView.Adapter<CommentAdapter.CustomViewHolder>() {

	/**
	 * Both repos are fetched on first use, in a bind or a delete, not when the adapter is built.
	 */
	private val userRepo by lazy { UserRepo.getInstance() }
	private val feedRepo by lazy { FeedRepo.getInstance() }

	override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : CustomViewHolder {
		val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
			R.layout.feed_comment_list_item, parent, false
		)
		return CustomViewHolder(view)

	}

	override fun getItemCount() : Int {
		return comments.size
	}

	override fun onBindViewHolder(holder : CustomViewHolder, position : Int) {
		val model : Comment = comments[position]
		val view : View = holder.view
		val cardView : CardView = view.findViewById(R.id.card_view)
		val userName : TextView = view.findViewById(R.id.users_comment_name)
		val userComment : TextView = view.findViewById(R.id.users_comment_text)
		val commentDate : TextView = view.findViewById(R.id.users_comment_date)
		val userImage : SimpleDraweeView = view.findViewById(R.id.users_comment_image)

		// Author name and image load asynchronously while text and date are set at once. They are
		// cleared first, so they stay empty if no user is found, and a result for a comment bound
		// earlier is dropped.
		holder.comment = model
		userName.text = ""
		userImage.setImageURI(null as String?)
		GlobalScope.launch(Main) {
			val user = userRepo.getUser(model.userId)
			// takeIf compares the holder's current comment with this model. If the row was rebound
			// to another comment while getUser ran, the user is ignored.
			user?.takeIf { holder.comment == model }?.let {
				userName.text = it.name
				it.profileImage?.let { image -> userImage.setFromLocalOrUrl(image, 100, 100) }
			}
		}
		userComment.text = model.text
		commentDate.text = model.timestamp.toCommentDate()

		// Only rows whose author id equals ContextStore.userId get the long-press menu.
		if(model.userId == ContextStore.userId) {
			cardView.setOnLongClickListener {
				val alertItems = arrayOf("Delete Comment")
				val builder = AlertDialog.Builder(context)
				builder.setTitle("Select Options")
				// i indexes alertItems, so 0 is its single "Delete Comment" entry.
				builder.setItems(alertItems) { dialogInterface : DialogInterface, i : Int ->
					when {
						i == 0 -> {
							askForVerification(context, "Are you sure, you want to delete this comment?") {
								val progressDialog = ProgressDialog.show(context, "", "Please wait..")
								// The row is removed and the list redrawn before the repo call, so
								// the comment vanishes at once. The progress dialog stays open
								// until updateComments returns.
								comments.removeAt(position)
								notifyDataSetChanged()

								GlobalScope.launch (Main){
									// The whole remaining list is passed, not just the removed
									// comment.
									feedRepo.updateComments(FeedRepo.feedPath(), feedId, comments)
									progressDialog.safeDismiss()
									showConfirmation(context, "Successfully Deleted")
								}

							}
						}
					}
				}
				builder.show()
				// Returning true consumes the long click.
				true
			}
		}
		else {
			// Recycled views must not keep the delete action of another user's comment
			cardView.setOnLongClickListener(null)
		}
	}

	class CustomViewHolder(val view : View) : RecyclerView.ViewHolder(view) {
		/** The comment last bound to this row. */
		var comment : Comment? = null
	}

}
