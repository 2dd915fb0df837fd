package com.cisco.secureclient.zta.ui.enrollment

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cisco.secureclient.zta.R
import com.cisco.secureclient.zta.ZtaAlert
import com.cisco.secureclient.zta.ZtaAlertOrigin
import com.cisco.secureclient.zta.ZtaStatus
import com.google.android.material.card.MaterialCardView

/**
 * Provide views to RecyclerView with data from dataSet.
 *
 * @param dataSet list of alerts containing the data to populate views to be used
 * by RecyclerView.
 */
class AlertsRecyclerAdapter(private val dataSet: ArrayList<ZtaAlert>) :
    RecyclerView.Adapter<AlertsRecyclerAdapter.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder; binding does nothing until a holder has been
     * created.
     */
    private var mContext: Context? = null
    /**
     * Receives the tapped alert; while null, taps are ignored.
     */
    var onItemClick : ((ZtaAlert) -> Unit)? = null

    /**
     * Provide a reference to the type of views that you are using
     * (custom ViewHolder).
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.tv_alert_title)
        val subText: TextView = view.findViewById(R.id.tv_alert_desc)
        val icon: ImageView = view.findViewById(R.id.iv_alert_icon)
        val arrow: ImageView = view.findViewById(R.id.iv_alert_arrow)

        val card: MaterialCardView = view.findViewById(R.id.mcv_alert_item_card)

        init {
            // Registered once per holder, so the position is read at click time and follows
            // whatever item the holder is currently bound to.
            card.setOnClickListener {
                // check if view has been removed
                val position: Int = this.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                // Ensure position is valid before accessing dataSet
                if (position < 0 || position >= dataSet.size) {
                    return@setOnClickListener
                }

                onItemClick?.invoke(dataSet[position])
            }
        }
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.alert_item, viewGroup, false)

        mContext = viewGroup.context

        return ViewHolder(view)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        if (mContext == null) {
            return
        }

        viewHolder.titleText.text = dataSet[position].title
        viewHolder.subText.text = dataSet[position].description

        // Any other status sets no icon, so a recycled holder keeps its previous one.
        when (dataSet[position].status) {
            ZtaStatus.Info -> {
                viewHolder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        mContext!!,
                        R.drawable.status
                    )
                )
            }
            ZtaStatus.Warning -> {
                viewHolder.icon.setImageDrawable(
                    ContextCompat.getDrawable(
                        mContext!!,
                        R.drawable.warning
                    )
                )
            }
            ZtaStatus.Error -> {
                viewHolder.icon.setImageDrawable(
                    ContextCompat.getDrawable(mContext!!, R.drawable.error)
                )
            }
            else -> {}
        }

        // Only alerts with a URL, or orphan, VPN and Knox alerts, show the arrow and accept taps.
        // Both branches set all three properties so a recycled holder never carries over the other
        // state.
        if (dataSet[position].url.isNotEmpty() || dataSet[position].origin == ZtaAlertOrigin.Orphan ||
            dataSet[position].origin == ZtaAlertOrigin.Vpn || dataSet[position].origin == ZtaAlertOrigin.Knox) {
            viewHolder.arrow.visibility = View.VISIBLE
            viewHolder.card.isFocusable = true
            viewHolder.card.isClickable = true
        } else {
            viewHolder.arrow.visibility = View.GONE
            viewHolder.card.isFocusable = false
            viewHolder.card.isClickable = false
        }
    }

    override fun getItemCount() = dataSet.size

}
