/*
 * Shows two switches that read and write Prefs flags, a button that opens an external link, and a
 * version label. The view binding exists only between onCreateView and onDestroyView, so every
 * access to it must fall inside that span.
 */
package com.jalvivo.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.databinding.FragmentSettingsBinding

class SettingsFragment : Fragment() {
    private var _b: FragmentSettingsBinding? = null
    /**
     * This throws if used before onCreateView or after onDestroyView.
     */
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentSettingsBinding.inflate(inflater, container, false); return b.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Initial states are set before the listeners are attached, so loading them neither writes
        // Prefs nor shows the toast.
        b.swCn.isChecked = Prefs.cnDirect
        b.swAuto.isChecked = Prefs.autoConnect
        // The value is saved at once, but the current connection is not touched here.
        b.swCn.setOnCheckedChangeListener { _, v -> Prefs.cnDirect = v; Toast.makeText(requireContext(), "下次连接时生效", Toast.LENGTH_SHORT).show() }
        b.swAuto.setOnCheckedChangeListener { _, v -> Prefs.autoConnect = v }
        b.btnTg.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/examplechannel"))) }
        b.version.text = "版本 1.0.1（官方安卓首发）"
    }
    /**
     * Clearing the binding lets the view hierarchy be freed while the fragment instance lives on.
     */
    override fun onDestroyView() { _b = null; super.onDestroyView() }
}
