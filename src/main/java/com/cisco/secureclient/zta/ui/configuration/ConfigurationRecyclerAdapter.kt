package com.cisco.secureclient.zta.ui.configuration

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cisco.secureclient.zta.R

/**
 * Each item must be an Inclusion or Exclusion; its class picks the row layout and holder.
 */
class ConfigurationRecyclerAdapter(private val dataSet: ArrayList<Any>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Values only need to differ; they key both the layout and holder choice.
     */
    private val inclusionItemType = 1
    private val exclusionItemType = 2

    override fun getItemViewType(position: Int): Int {
        // Anything that isn't an Inclusion gets the exclusion type, so onBindViewHolder casts it
        // to Exclusion.
        return if (dataSet[position] is Inclusion) inclusionItemType else exclusionItemType
    }

    // Returns the size of the dataset (invoked by the layout manager)
    override fun getItemCount() = dataSet.size

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflate the layout for the requested item type and wrap it in the matching
        // view holder.
        val layout = when (viewType) {
            // Both the layout chosen here and the holder chosen below are keyed by viewType; they
            // must stay in step.
            inclusionItemType -> {
                LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.configuration_include_item, viewGroup, false)
            }
            exclusionItemType -> {
                LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.configuration_exclude_item, viewGroup, false)
            }
            else -> throw IllegalArgumentException("Invalid view type")
        }

        // Each holder finds its TextView by an id that exists only in its matching layout.
        return when (viewType) {
            inclusionItemType -> InclusionViewHolder(layout)
            exclusionItemType -> ExclusionViewHolder(layout)
            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder class mirrors getItemViewType for this position, so each cast matches the
        // item's type.
        when (holder) {
            is InclusionViewHolder -> {
                val rec: Inclusion = dataSet[position] as Inclusion
                holder.value.text = rec.value
            }
            is ExclusionViewHolder -> {
                val rec: Exclusion = dataSet[position] as Exclusion
                holder.value.text = rec.value
            }
        }
    }

    // Provides a reference to the view so we don't call findViewById on it every time
    inner class InclusionViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val value: TextView = view.findViewById(R.id.tv_config_include_value)
    }

    inner class ExclusionViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val value: TextView = view.findViewById(R.id.tv_config_exclude_value)
    }
}
