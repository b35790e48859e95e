/*
 * Shows one provider name per row in the platform's simple_list_item_1 layout, whose root is a
 * TextView; the holder keeps that TextView as its item view, so binding only sets its text.
 */
package ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The ad network's providers, one name a row, for the settings providers dialog. */
class ProvidersAdapter(private val providers: List<String>) : RecyclerView.Adapter<ProvidersAdapter.Holder>() {

    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.name.text = providers[position]
    }

    override fun getItemCount(): Int = providers.size
}
