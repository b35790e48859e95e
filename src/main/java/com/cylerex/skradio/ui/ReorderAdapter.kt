package com.cylerex.skradio.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.radio.RadioStation
import com.cylerex.firadio.R

/** The favourites in the reorder dialog; dragging an item moves it in the list it was given. */
class ReorderAdapter(private val radios: ArrayList<RadioStation>) : RecyclerView.Adapter<ReorderAdapter.Holder>() {

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    /** The stations in their new order. */
    fun getRadios(): List<RadioStation> = radios

    fun moveItem(from: Int, to: Int) {
        radios.add(to, radios.removeAt(from))
        notifyItemMoved(from, to)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_reorder, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = radios[position].name
    }

    override fun getItemCount(): Int = radios.size
}
