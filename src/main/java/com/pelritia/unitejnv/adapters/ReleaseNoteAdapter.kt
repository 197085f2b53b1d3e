/*
 * Lists release notes, one row per entry of the releaseNotes list inside the ReleaseNotes object;
 * both getItemCount and onBindViewHolder read that list by position. Each row shows the version
 * behind a star, the note's lines as a bullet list, and its timestamp formatted by toCommentDate.
 */
package com.pelritia.unitejnv.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.models.ReleaseNotes
import com.pelritia.unitejnv.utils.toCommentDate

class ReleaseNoteAdapter(private val context: AppCompatActivity, private val releaseNotes: ReleaseNotes): RecyclerView.Adapter<ReleaseNoteAdapter.CustomViewHolder>() {
    class CustomViewHolder (val view: View): RecyclerView.ViewHolder (view)


    override fun onBindViewHolder(holder: CustomViewHolder, position: Int) {
        val releaseNote = releaseNotes.releaseNotes[position]

        val titleView  = holder.view.findViewById<TextView>(R.id.release_note_version)
        val contentView = holder.view.findViewById<TextView>(R.id.release_note_text)
        val dateView = holder.view.findViewById<TextView>(R.id.release_note_date)
        /**
         * The title is the star character, a space, then the version as stored, so a version "2.1"
         * shows as "⭐ 2.1".
         */
        val title = "\u2b50 " + releaseNote.appVersion
        titleView.text = title

        /**
         * Every line, the last one included, gets a bullet prefix and a trailing newline: text
         * ["Fix login", "Dark mode"] becomes "• Fix login\n• Dark mode\n", and an empty text list
         * sets the view to an empty string.
         */
        var bullets = ""
        for (line in releaseNote.text){
            bullets += "\u2022 " + line + "\n"
        }

        contentView.text = bullets

        dateView.text = releaseNote.timestamp.toCommentDate()
    }

    override fun getItemCount(): Int {
        return releaseNotes.releaseNotes.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CustomViewHolder {
        val layoutInflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        //on utilise le layoutInflator pour recuperer la classe de l'item de liste every time it is needed.
        val cellForRow = layoutInflator.inflate(R.layout.release_note_list_item, parent, false)


        //On retourne un nouveau viewholder
        return CustomViewHolder(cellForRow)
    }
}
