/*
 * Main connection screen: the power button connects or disconnects through MainActivity, depending
 * on JalviVoService.isRunning() at click time. render() shows the connected or disconnected state
 * and any error, and renderConnecting() gives instant feedback while a connection starts. A
 * self-reposting ticker pulls the elapsed time from MainActivity once a second. Every render ends
 * with bindAccount(), which refreshes the email, plan and node text.
 */
package com.jalvivo.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.jalvivo.app.R
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.core.Session
import com.jalvivo.app.databinding.FragmentHomeBinding
import com.jalvivo.app.vpn.JalviVoService

class HomeFragment : Fragment() {

    private var _b: FragmentHomeBinding? = null
    private val b get() = _b!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _b = FragmentHomeBinding.inflate(inflater, container, false)
        return b.root
    }

    /**
     * Reposts itself every 1000 ms on the timer view, and the isAdded check ends the loop once the
     * fragment is detached.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (!isAdded) return
            // Falls back to zero time when the host is not MainActivity or returns null.
            b.timer.text = (activity as? MainActivity)?.elapsedText() ?: "00:00:00"
            b.timer.postDelayed(this, 1000)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        b.power.setOnClickListener {
            val a = activity as MainActivity
            if (JalviVoService.isRunning()) a.requestDisconnect() else a.requestConnect()
        }
        bindAccount()
        // 只有确实没在运行时才把计时归零，仍连接中则保留
        val on = JalviVoService.isRunning()
        if (!on) (activity as? MainActivity)?.resetElapsed()
        // The first render shows no error and also fills the account fields through bindAccount().
        render(on, null)
        b.timer.post(ticker)
    }

    /**
     * The email prefers Prefs.email, then the session email, then empty. Expiry and traffic are
     * written only when Session.me exists, so earlier text stays otherwise. A blank node shows the
     * auto label.
     */
    fun bindAccount() {
        if (_b == null) return
        b.homeEmail.text = Prefs.email.ifBlank { Session.me?.email ?: "" }
        val me = Session.me
        if (me != null) {
            b.homeExpire.text = "有效期至：" + fmtExpire(me.plan.expireAt)
            b.homeTraffic.text = "流量：${fmtBytes(me.plan.trafficUsed)} / ${fmtBytes(me.plan.trafficLimit)}"
        }
        val node = Prefs.selectedNode
        b.nodeName.text = if (node.isBlank()) getString(R.string.node_auto) else node
    }

    /** 点连接后先给一个"连接中"的即时反馈 */
    fun renderConnecting() {
        if (_b == null) return
        b.status.text = getString(R.string.connecting)
        b.hint.text = "正在连接…"
        b.errorBox.visibility = View.GONE
    }

    /**
     * When off, this resets MainActivity's elapsed time and sets the timer text to zero at once,
     * without waiting for the next tick. A null or blank error hides the box; for example,
     * render(false, "timeout") shows the disconnected state with "timeout" in the visible box.
     */
    fun render(on: Boolean, error: String?) {
        if (_b == null) return
        val a = activity as? MainActivity
        if (!on) a?.resetElapsed()
        b.power.isSelected = on
        b.status.text = getString(if (on) R.string.connected else R.string.disconnected)
        b.hint.text = if (on) "点击断开" else "点击连接"
        if (!on) b.timer.text = "00:00:00"
        if (!error.isNullOrBlank()) {
            b.errorBox.visibility = View.VISIBLE
            b.errorBox.text = error
        } else {
            b.errorBox.visibility = View.GONE
        }
        bindAccount()
    }

    override fun onDestroyView() {
        // The pending tick is removed before _b is cleared, so the ticker cannot run against a
        // destroyed binding.
        b.timer.removeCallbacks(ticker)
        _b = null
        super.onDestroyView()
    }
}
