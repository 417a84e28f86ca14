/*
 * Displays a title-less dialog, styled with LicensesPopup, whose content is inflated from the
 * license_dialog_fragment layout.
 */
package com.alvavex.svenbenny.applib.fragments

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.alvavex.svenbenny.applib.R

class LicenseDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style is set in onCreate because DialogFragment applies it when it builds the
        // dialog, which happens after this.
        setStyle(
            DialogFragment.STYLE_NO_TITLE,
            R.style.LicensesPopup
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.license_dialog_fragment, container, false)
    }

    companion object {
        fun newInstance(): LicenseDialogFragment {
            return LicenseDialogFragment()
        }
    }
}
