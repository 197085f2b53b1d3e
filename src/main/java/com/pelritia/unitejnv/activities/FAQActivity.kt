/*
 * Shows the FAQ list. The screen reuses the classmates layout, reads one Firestore document in a
 * coroutine, and converts it into FAQs for FAQAdapter.
 */
package com.pelritia.unitejnv.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelritia.unitejnv.R
import com.pelritia.unitejnv.adapters.FAQAdapter
import com.pelritia.unitejnv.common.firebase.FirestoreHelper
import com.pelritia.unitejnv.models.FAQs
import com.pelritia.unitejnv.utils.ColorStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FAQActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ColorStore.setTheme(this)
        setContentView(R.layout.activity_my_classmates)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The Main dispatcher keeps the toolbar and RecyclerView updates below on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            val result = FirestoreHelper.getDocument("extra", "faq", false)
            val faqs = result.value?.toObject(FAQs::class.java)

            // If the read gives no value or it doesn't convert, the list stays empty and the title
            // is left unset.
            faqs?.let {
                supportActionBar?.title = "FAQs"
                val faqAdapter = FAQAdapter(this@FAQActivity, it)
                recyclerView.adapter = faqAdapter
            }

        }
    }
}
