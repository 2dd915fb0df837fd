/*
 * Shows one plain intro card from a title, a description and an illustration resource passed
 * through fragment arguments. newInstance writes the arguments, onCreate reads them into fields,
 * and onCreateView fills the card layout and hides the parts this card does not use. Nothing here
 * handles clicks or changes the view afterwards.
 */
package com.cisco.secureclient.zta.ui.intro

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.cisco.secureclient.zta.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

private const val ARG_TITLE = "title"
private const val ARG_DESCRIPTION = "desc"
private const val ARG_DRAWABLE = "drawable"

class CustomIntroFragment : Fragment() {
    private var title: String? = null
    private var description: String? = null
    private var drawable: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the title and description stay null and the drawable id stays 0.
        arguments?.let {
            title = it.getString(ARG_TITLE)
            description = it.getString(ARG_DESCRIPTION)
            drawable = it.getInt(ARG_DRAWABLE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val cardView : View? = inflater.inflate(R.layout.intro_layout, container, false)
        val mainCardView = cardView?.findViewById<MaterialCardView>(R.id.mcv_zta)
        cardView?.findViewById<ImageView>(R.id.iv_intro_pic)?.setImageDrawable(
                ContextCompat.getDrawable(
                requireContext(), drawable))
        cardView?.findViewById<TextView>(R.id.tv_zta_title)?.text = title
        cardView?.findViewById<TextView>(R.id.tv_zta_desc)?.text = description
        // The icon, arrow and button views in this layout are not used here, so they are hidden,
        // and the card is made non-clickable so it only displays content.
        cardView?.findViewById<ImageView>(R.id.iv_zta_icon)?.visibility = View.GONE
        cardView?.findViewById<ImageView>(R.id.iv_zta_arrow)?.visibility = View.GONE
        cardView?.findViewById<MaterialButton>(R.id.b_zta)?.visibility = View.GONE
        mainCardView?.isClickable = false
        return cardView
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String, description: String, drawable: Int) =
            CustomIntroFragment().apply {
                // The values are stored in arguments so the framework can rebuild the fragment
                // with the same content after recreation. The keys must match those read in
                // onCreate.
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_DESCRIPTION, description)
                    putInt(ARG_DRAWABLE, drawable)
                }
            }
    }
}
