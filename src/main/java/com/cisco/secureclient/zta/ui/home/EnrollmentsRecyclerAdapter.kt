/*
 * Shows a list of Enrollment items as cards in a RecyclerView, one card for each entry of the list
 * passed in. onCreateViewHolder inflates the card layout and stores the parent's context in
 * mContext. onBindViewHolder needs that context to look up strings, icons and colors. Each bind
 * first resets the card's button, click state and icon, then styles the card from the item's
 * EnrollmentState. Taps on the card and on its button go to the optional onCardClick and
 * onButtonClick callbacks, along with the item at the holder's current position.
 */
package com.cisco.secureclient.zta.ui.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cisco.secureclient.zta.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable

/**
 * dataSet is read on every bind, count and click, so its size and order decide what each position
 * shows.
 */
class EnrollmentsRecyclerAdapter constructor(private val dataSet: ArrayList<Enrollment>) :
        RecyclerView.Adapter<EnrollmentsRecyclerAdapter.ViewHolder>() {
    /**
     * Set from the parent on each onCreateViewHolder call, so it is null until the first holder is
     * created; binding returns without doing anything while it is null.
     */
    private var mContext: Context? = null
    /**
     * When left null, card taps are dropped; otherwise it is called with the tapped item.
     */
    var onCardClick: ((Enrollment) -> Unit)? = null
    /**
     * Receives the tapped MaterialButton itself as well as its item.
     */
    var onButtonClick: ((Enrollment, MaterialButton) -> Unit)? = null

    /**
     * Declared inner so its click listeners can read dataSet and the callbacks. The listeners are
     * attached once per holder and look the item up at tap time, so a recycled holder reports the
     * item it now shows. For example, after binding at position 2 of a three-item list, a tap
     * passes dataSet[2].
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = view.findViewById(R.id.tv_zta_title)
        val subText: TextView = view.findViewById(R.id.tv_zta_desc)
        val icon: ImageView = view.findViewById(R.id.iv_zta_icon)
        val card: MaterialCardView = view.findViewById(R.id.mcv_zta)
        val arrow: ImageView = view.findViewById(R.id.iv_zta_arrow)
        val button: MaterialButton = view.findViewById(R.id.b_zta)
        init {
            card.setOnClickListener {
                val position = bindingAdapterPosition
                // Ignore clicks when the holder has no valid position in the data set
                if (position == RecyclerView.NO_POSITION || position < 0 || position >= dataSet.size) return@setOnClickListener
                onCardClick?.invoke(dataSet[position])
            }
            button.setOnClickListener {
                val position = bindingAdapterPosition
                // Ignore clicks when the holder has no valid position in the data set
                if (position == RecyclerView.NO_POSITION || position < 0 || position >= dataSet.size) return@setOnClickListener
                onButtonClick?.invoke(dataSet[position], button)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView adds the view to the parent itself.
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.enrollment_item, viewGroup, false)
        mContext = viewGroup.context
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val context = mContext ?: return
        // A new extra-small spinner drawable in the blue_4 color is built on every bind, whether
        // or not the state shows it; only Initializing, Enrolling and Unenrolling use it.
        val progressIndicatorSpec = CircularProgressIndicatorSpec(
                context, null, 0, com.google.android.material.R.style.Widget_Material3_CircularProgressIndicator_ExtraSmall)
        progressIndicatorSpec.indicatorColors = intArrayOf(
                ContextCompat.getColor(context, R.color.blue_4)
        )
        val progressIndicatorDrawable =
                IndeterminateDrawable.createCircularDrawable(context,
                        progressIndicatorSpec)

        // Holders are reused, so settings left by an earlier bind are cleared first; the branches
        // below show the button or make the card clickable again only where needed.
        viewHolder.button.visibility = View.GONE
        viewHolder.card.isClickable = false
        viewHolder.button.icon = null

        // Every listed state sets the arrow, title, description and icon. The button appears for
        // Notifications, Unenrolled, Orphaned and StepUpAuthOnly. The card is clickable for
        // Enrolled, Orphaned, AlertsAvailable and StepUpAuthOnly.
        when (dataSet[position].state) {
            EnrollmentState.Notifications -> {
                viewHolder.arrow.visibility = View.GONE
                viewHolder.titleText.text = context.getString(R.string.allow_notifications)
                // getText keeps any styling in the string resource, unlike getString.
                viewHolder.subText.text = context.getText(R.string.deny_notification)
                viewHolder.icon.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.error))
                viewHolder.button.text = context.getString(R.string.go_to_settings)
                viewHolder.button.visibility = View.VISIBLE
            }
            EnrollmentState.Initializing -> {
                viewHolder.arrow.visibility = View.GONE
                viewHolder.titleText.text = context.getString(R.string.initializing_title)
                viewHolder.subText.text = context.getString(R.string.initializing_desc)
                viewHolder.icon.setImageDrawable(progressIndicatorDrawable)
            }
            EnrollmentState.Enrolling -> {
                viewHolder.arrow.visibility = View.GONE
                viewHolder.titleText.text = context.getString(R.string.enrolling_title)
                viewHolder.subText.text = context.getString(R.string.enrolling_desc)
                viewHolder.icon.setImageDrawable(progressIndicatorDrawable)
            }
            // Shows the same enrolling title and description as Enrolling.
            EnrollmentState.Unenrolling -> {
                viewHolder.arrow.visibility = View.GONE
                viewHolder.titleText.text = context.getString(R.string.enrolling_title)
                viewHolder.subText.text = context.getString(R.string.enrolling_desc)
                viewHolder.icon.setImageDrawable(progressIndicatorDrawable)
            }
            EnrollmentState.Unenrolled -> {
                viewHolder.arrow.visibility = View.GONE
                viewHolder.titleText.text = context.getString(R.string.unenrolled_title)
                viewHolder.subText.text = context.getString(R.string.unenrolled_desc)
                viewHolder.icon.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.warning))
                viewHolder.button.text = context.getString(R.string.unenrolled_button_text)
                viewHolder.button.visibility = View.VISIBLE
            }
            EnrollmentState.Enrolled -> {
                viewHolder.arrow.visibility = View.VISIBLE
                viewHolder.titleText.text = context.getString(R.string.enrolled_title)
                viewHolder.subText.text = context.getString(R.string.enrolled_desc)
                viewHolder.icon.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.check))
                viewHolder.card.isClickable = true
            }
            EnrollmentState.Orphaned -> {
                viewHolder.arrow.visibility = View.VISIBLE
                viewHolder.titleText.text = context.getString(R.string.orphaned_title)
                viewHolder.subText.text = context.getString(R.string.orphaned_desc)
                viewHolder.icon.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.warning))
                viewHolder.button.visibility = View.VISIBLE
                viewHolder.button.text = context.getString(R.string.orphaned_button_text)
                viewHolder.card.isClickable = true
            }
            EnrollmentState.AlertsAvailable -> {
                viewHolder.arrow.visibility = View.VISIBLE
                viewHolder.titleText.text = context.getString(R.string.alert_title)
                viewHolder.subText.text = context.getString(R.string.alert_desc)
                viewHolder.icon.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.warning))
                viewHolder.card.isClickable = true
            }
            // Shows the same text, icon and button as Orphaned.
            EnrollmentState.StepUpAuthOnly -> {
                viewHolder.arrow.visibility = View.VISIBLE
                viewHolder.titleText.text = context.getString(R.string.orphaned_title)
                viewHolder.subText.text = context.getString(R.string.orphaned_desc)
                viewHolder.icon.setImageDrawable(
                        ContextCompat.getDrawable(context, R.drawable.warning))
                viewHolder.button.visibility = View.VISIBLE
                viewHolder.button.text = context.getString(R.string.orphaned_button_text)
                viewHolder.card.isClickable = true
            }
            else -> {
            }
        }
    }

    /**
     * The item count follows the dataSet size, which matches the bounds check in the click
     * listeners.
     */
    override fun getItemCount() = dataSet.size
}
