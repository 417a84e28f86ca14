package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

class ArchiveAdapter(context: Context?, resource: Int, objects: List<ProductInfo?>) : ArrayAdapter<ProductInfo?>(context!!, resource, objects) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false)
        (view as TextView).text = getItem(position)?.title
        return view
    }
}
