/*
 * Renders a mixed list of settings rows in a RecyclerView. Each SettingToggle element gets a
 * switch row, and every other element gets a title, description, icon and button row; those other
 * elements must be Setting. getItemViewType picks the row type from the element's class,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder copies the element's
 * fields into the holder's views. Each holder wires its widget to the adapter's callbacks once,
 * when it is created, so clicks and toggles reach whatever onItemClick or onItemChecked is set at
 * that moment.
 */
package com.cisco.secureclient.zta.ui.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cisco.secureclient.zta.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch

class SettingsRecyclerAdapter (private val dataSet: ArrayList<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{

    /**
     * View type codes: getItemViewType returns one of these and onCreateViewHolder switches on it,
     * so the two must stay in step.
     */
    private val settingToggleItemType = 1
    private val settingItemType = 2
    /**
     * Called with the bound Setting when that row's button is pressed; while null, clicks do
     * nothing.
     */
    var onItemClick: ((Setting) -> Unit)? = null
    /**
     * Receives only the new checked state, not which toggle row changed.
     */
    var onItemChecked: ((Boolean) -> Unit)? = null

    override fun getItemViewType(position: Int): Int {
        // Any element that is not a SettingToggle is treated as a Setting, and onBindViewHolder
        // casts it, so an element of another type fails there.
        return if (dataSet[position] is SettingToggle) settingToggleItemType else settingItemType
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            settingToggleItemType -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.setting_toggle_item, viewGroup, false)
                SettingToggleViewHolder(view)
            }
            settingItemType -> {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.settings_item, viewGroup, false)
                SettingViewHolder(view)
            }
            else -> {
                // Reached only for a code that getItemViewType never returns.
                throw IllegalArgumentException("Invalid view type")
            }
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is SettingToggleViewHolder) {
            val data = dataSet[position] as SettingToggle

            viewHolder.value.text = data.value
            viewHolder.label.text = data.label
            viewHolder.toggle.isChecked = data.isChecked

        } else if (viewHolder is SettingViewHolder) {
            val data = dataSet[position] as Setting
            viewHolder.title.text = data.title
            viewHolder.desc.text = data.desc
            viewHolder.button.text = data.buttonText
            viewHolder.icon.setImageDrawable(data.icon)
            // An empty button text hides the button.
            if(viewHolder.button.text.isEmpty()) {
                viewHolder.button.visibility =  View.GONE
            }
        }
    }

    inner class SettingToggleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val value: TextView = view.findViewById(R.id.tv_setting_desc)
        val label: TextView = view.findViewById(R.id.tv_setting_title)
        val toggle: MaterialSwitch = view.findViewById(R.id.ms_toggle)

        init {
            this.toggle.setOnCheckedChangeListener { button: android.widget.CompoundButton?, isChecked: Boolean ->
                if(onItemChecked != null) {
                    onItemChecked!!(isChecked)
                }
            }
        }
    }

    inner class SettingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_zta_title)
        val desc: TextView = view.findViewById(R.id.tv_zta_desc)
        val icon: ImageView= view.findViewById(R.id.iv_zta_icon)
        val button: MaterialButton = view.findViewById(R.id.b_zta)
        init {
            button.setOnClickListener {
                if (onItemClick != null) {
                    // The Setting is looked up by the holder's position at click time, so the
                    // callback gets the element shown in that row now.
                    onItemClick!!(dataSet[adapterPosition] as Setting)
                }
            }
            // The arrow and the card tap are disabled, which leaves the button as the only click
            // target in this row.
            view.findViewById<ImageView>(R.id.iv_zta_arrow).visibility = View.GONE
            view.findViewById<MaterialCardView>(R.id.mcv_zta).isClickable = false
        }
    }
}
