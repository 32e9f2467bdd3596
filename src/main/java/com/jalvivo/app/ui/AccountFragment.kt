/*
 * Shows the signed-in account's email, plan status, expiry, traffic and device limit from
 * Session.me, falling back to Prefs.email when no account is loaded. The refresh button reloads
 * the account and then the subscription off the main thread and rebinds. Logout asks MainActivity
 * to disconnect, clears the session, opens LoginActivity and finishes the host. bind() returns
 * early without a view, so it can be called at any point in the lifecycle.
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
import androidx.lifecycle.lifecycleScope
import com.jalvivo.app.core.DeviceId
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.core.Session
import com.jalvivo.app.databinding.FragmentAccountBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AccountFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; b throws outside that window, so bind()
     * checks _b first.
     */
    private var _b: FragmentAccountBinding? = null
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentAccountBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.btnRefresh.setOnClickListener {
            lifecycleScope.launch {
                try {
                    // The two refreshes run in order on the IO dispatcher; if the account refresh
                    // throws, the subscription refresh is skipped and the exception message is
                    // shown in a long toast.
                    withContext(Dispatchers.IO) {
                        Session.refreshAccount(true)
                        Session.refreshSubscription(true)
                    }
                    // This runs back on the main thread after withContext, so the views can be
                    // updated here.
                    bind()
                    Toast.makeText(requireContext(), "已刷新", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), e.message, Toast.LENGTH_LONG).show()
                }
            }
        }
        b.btnSite.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://account-portal.example/account/")))
        }
        b.btnLogout.setOnClickListener {
            (activity as? MainActivity)?.requestDisconnect()
            Session.logout()
            startActivity(Intent(requireContext(), LoginActivity::class.java))
            activity?.finish()
        }
        bind()
    }

    fun bind() {
        if (_b == null) return
        val me = Session.me
        b.email.text = "账号：" + (me?.email ?: Prefs.email)
        // No account shows a dash; an active plan shows the enabled label; otherwise plan.status
        // is shown, or a default label when it is blank.
        b.status.text = "状态：" + (if (me == null) "—" else if (me.plan.active) "已开通" else me.plan.status.ifBlank { "未开通" })
        b.expire.text = "到期：" + fmtExpire(me?.plan?.expireAt)
        // Missing plan values are formatted as 0 bytes each.
        b.traffic.text = "流量：${fmtBytes(me?.plan?.trafficUsed ?: 0)} / ${fmtBytes(me?.plan?.trafficLimit ?: 0)}"
        b.devices.text = "设备上限：" + (me?.plan?.deviceLimit?.toString() ?: "—")
        val hwid = DeviceId.get(requireContext()).hwid
        // Only the first 8 characters of the hwid are shown, followed by an ellipsis; shorter ids
        // are shown whole.
        b.hwid.text = "本机设备码：" + hwid.take(8) + "…"
    }

    override fun onDestroyView() { _b = null; super.onDestroyView() }
}
