/*
 * Wraps each inflated layout root and looks up its child views by id once, in the constructor, so
 * screens reach them as typed properties. Each companion inflate builds the root from the matching
 * layout and passes it to the constructor. The two activity layouts inflate with no parent, while
 * the four fragment layouts pass parent and attach through. A missing id, or a view of another
 * class, throws when the binding is built rather than when the view is first used.
 */
package com.jalvivo.app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.jalvivo.app.R

/** 布局 activity_login 的视图绑定 */
class ActivityLoginBinding(val root: View) {
    val email: EditText = root.findViewById(R.id.email)
    val password: EditText = root.findViewById(R.id.password)
    val error: TextView = root.findViewById(R.id.error)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val btnLogin: Button = root.findViewById(R.id.btnLogin)
    val openSite: Button = root.findViewById(R.id.openSite)

    companion object {
        // With no parent and attach false, inflate returns the layout's own root, and that root is
        // what the caller puts on screen.
        fun inflate(inflater: LayoutInflater) = ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false))
    }
}

/** 布局 activity_main 的视图绑定 */
class ActivityMainBinding(val root: View) {
    val bottom: BottomNavigationView = root.findViewById(R.id.bottom)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}

/** 布局 fragment_home 的视图绑定 */
class FragmentHomeBinding(val root: View) {
    val homeEmail: TextView = root.findViewById(R.id.homeEmail)
    val homeExpire: TextView = root.findViewById(R.id.homeExpire)
    val homeTraffic: TextView = root.findViewById(R.id.homeTraffic)
    val nodeName: TextView = root.findViewById(R.id.nodeName)
    val power: Button = root.findViewById(R.id.power)
    val status: TextView = root.findViewById(R.id.status)
    val hint: TextView = root.findViewById(R.id.hint)
    val timer: TextView = root.findViewById(R.id.timer)
    val errorBox: TextView = root.findViewById(R.id.errorBox)

    companion object {
        // When attach is false, parent only supplies layout parameters. When it is true, the view
        // is added to parent and inflate returns parent, which then becomes this binding's root;
        // the lookups still work because they search descendants.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentHomeBinding(inflater.inflate(R.layout.fragment_home, parent, attach))
    }
}

/** 布局 fragment_lines 的视图绑定 */
class FragmentLinesBinding(val root: View) {
    val list: RecyclerView = root.findViewById(R.id.list)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentLinesBinding(inflater.inflate(R.layout.fragment_lines, parent, attach))
    }
}

/** 布局 fragment_account 的视图绑定 */
class FragmentAccountBinding(val root: View) {
    val email: TextView = root.findViewById(R.id.email)
    val status: TextView = root.findViewById(R.id.status)
    val expire: TextView = root.findViewById(R.id.expire)
    val traffic: TextView = root.findViewById(R.id.traffic)
    val devices: TextView = root.findViewById(R.id.devices)
    /**
     * The account screen shows a shortened form of the device code here: eight hex characters and
     * an ellipsis.
     */
    val hwid: TextView = root.findViewById(R.id.hwid)
    val btnRefresh: Button = root.findViewById(R.id.btnRefresh)
    val btnSite: Button = root.findViewById(R.id.btnSite)
    val btnLogout: Button = root.findViewById(R.id.btnLogout)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentAccountBinding(inflater.inflate(R.layout.fragment_account, parent, attach))
    }
}

/** 布局 fragment_settings 的视图绑定 */
class FragmentSettingsBinding(val root: View) {
    val swCn: SwitchCompat = root.findViewById(R.id.swCn)
    val swAuto: SwitchCompat = root.findViewById(R.id.swAuto)
    val btnTg: Button = root.findViewById(R.id.btnTg)
    val version: TextView = root.findViewById(R.id.version)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean) =
            FragmentSettingsBinding(inflater.inflate(R.layout.fragment_settings, parent, attach))
    }
}
