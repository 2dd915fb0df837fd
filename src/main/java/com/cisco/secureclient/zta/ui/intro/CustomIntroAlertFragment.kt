/*
 * Shows one intro alert card built from fragment arguments: an illustration, title, description,
 * an action button, an alert icon and an optional "maybe later" button. newInstance packs the
 * values into arguments, onCreate copies them into fields, and onCreateView inflates the layout,
 * fills it and keeps the view references that the public setters later change. Button clicks go to
 * the host activity when it implements View.OnClickListener. The setters have no effect before
 * onCreateView runs, because the view references are still null then; setButtonEnabled also stores
 * its flag so the next created view picks it up.
 */
package com.cisco.secureclient.zta.ui.intro

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.cisco.secureclient.zta.R
import com.google.android.material.R as WidgetR
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable

/**
 * These keys are shared by newInstance and onCreate, so a key changed in only one place leaves
 * that field at its default.
 */
private const val ARG_TITLE = "title"
private const val ARG_DESCRIPTION = "desc"
private const val ARG_DRAWABLE = "drawable"
private const val ARG_BUTTON = "button"
private const val ARG_ICON = "icon"
private const val ARG_MAYBE_BUTTON_ENABLED = "maybe_button_enabled"

class CustomIntroAlertFragment : Fragment() {
    private var title: String? = null
    private var description: CharSequence? = null
    private var drawable: Int = 0
    private var buttonText: String? = null
    private var icon: Int = 0
    /**
     * This is not read from arguments. It holds the last value given to setButtonEnabled, so
     * onCreateView applies it to a newly inflated button.
     */
    private var isEnabled: Boolean = true
    private var isMaybeLaterShown: Boolean = true

    /**
     * These views are filled in onCreateView and stay null until then.
     */
    private var introPic : ImageView? = null
    private var introDesc : TextView? = null
    private var actionButton : MaterialButton? = null
    private var maybeLaterButton: MaterialButton? = null
    private var alertPic: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With null arguments every field keeps its initial value, so no text is set and the
        // "maybe later" button stays visible.
        arguments?.let {
            title = it.getString(ARG_TITLE)
            description = it.getCharSequence(ARG_DESCRIPTION)
            drawable = it.getInt(ARG_DRAWABLE)
            buttonText = it.getString(ARG_BUTTON)
            icon = it.getInt(ARG_ICON)
            isMaybeLaterShown = it.getBoolean(ARG_MAYBE_BUTTON_ENABLED)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val cardView : View? = inflater.inflate(R.layout.intro_alert, container, false)
        val mainCardView = cardView?.findViewById<MaterialCardView>(R.id.mcv_zta)
        introPic =  cardView?.findViewById<ImageView>(R.id.iv_intro_pic)
        val introTitle = cardView?.findViewById<TextView>(R.id.tv_zta_title)
        introDesc = cardView?.findViewById<TextView>(R.id.tv_zta_desc)
        actionButton = cardView?.findViewById<MaterialButton>(R.id.action_button)
        alertPic = cardView?.findViewById<ImageView>(R.id.iv_zta_icon)
        maybeLaterButton = cardView?.findViewById<MaterialButton>(R.id.b_maybe_later)
        introPic?.setImageDrawable(
                ContextCompat.getDrawable(
                requireContext(), drawable))
        introTitle?.text = title
        introDesc?.text = description
        actionButton?.text = buttonText
        alertPic?.setImageDrawable(
                ContextCompat.getDrawable(
                    requireContext(), icon))
        // The clicked button itself is passed on, so the activity can tell the two buttons apart
        // by id. If the activity does not implement View.OnClickListener, the click is ignored.
        actionButton?.setOnClickListener{
            (activity as? View.OnClickListener)?.onClick(it)
        }
        actionButton?.isEnabled = this.isEnabled
        maybeLaterButton?.setOnClickListener{
            (activity as? View.OnClickListener)?.onClick(it)
        }
        if (!isMaybeLaterShown)
            maybeLaterButton?.visibility=View.GONE
        // The layout also holds an arrow, a button and a clickable card that this alert does not
        // use, so they are hidden and the card is made non-clickable.
        cardView?.findViewById<ImageView>(R.id.iv_zta_arrow)?.visibility = View.GONE
        cardView?.findViewById<MaterialButton>(R.id.b_zta)?.visibility = View.GONE
        mainCardView?.isClickable = false
        return cardView
    }

    fun setAlertDrawable(icon: Drawable?){
        alertPic?.setImageDrawable(icon)

    }

    fun setIntroDrawable(introDrawable: Drawable?){
        introPic?.setImageDrawable(introDrawable)
    }
    fun setDescription(description: CharSequence) {
        introDesc?.text = description
    }

    fun setButtonText(buttonText: String){
        actionButton?.text = buttonText
    }

    fun setButtonEnabled(isEnabled : Boolean){
        this.isEnabled = isEnabled
        actionButton?.isEnabled = isEnabled
    }

    fun inProgress(isRefreshing: Boolean) {
        // requireContext throws when the fragment is detached, so the spinner is only built while
        // the fragment is added. In every other case, including refreshing while detached, the
        // button icon is cleared.
        if(isRefreshing && isAdded) {
            val progressIndicatorSpec = CircularProgressIndicatorSpec(requireContext(), null, 0, WidgetR.style.Widget_Material3_CircularProgressIndicator_ExtraSmall)
            progressIndicatorSpec.indicatorColors = intArrayOf(ContextCompat.getColor(requireContext(), R.color.background))
            val indeterminateDrawable = IndeterminateDrawable.createCircularDrawable(
                requireContext(), progressIndicatorSpec)
            actionButton?.icon = indeterminateDrawable
        }
        else
            actionButton?.icon=null
    }

    companion object {
        /**
         * JvmStatic lets Java callers call newInstance directly on the class. maybeButtonShown
         * defaults to true, so callers that want both buttons can leave it out.
         */
        @JvmStatic
        fun newInstance(
            title: String,
            description: CharSequence,
            drawable: Int,
            buttonText: String,
            icon: Int,
            maybeButtonShown : Boolean = true) =
            CustomIntroAlertFragment().apply {
                // The values are kept in arguments so the framework restores them when it
                // recreates the fragment, and onCreate reads them back.
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putCharSequence(ARG_DESCRIPTION, description)
                    putInt(ARG_DRAWABLE, drawable)
                    putString(ARG_BUTTON, buttonText)
                    putInt(ARG_ICON, icon)
                    putBoolean(ARG_MAYBE_BUTTON_ENABLED,maybeButtonShown)
                }
            }
    }
}
