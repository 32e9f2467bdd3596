/*
 * Login screen that skips straight to the main screen when a session already exists. Otherwise it
 * prefills the stored email and validates the input. It then runs the login call on the IO
 * dispatcher inside the activity's lifecycle scope, and either opens the main screen or shows the
 * exception message.
 */
package com.jalvivo.app.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jalvivo.app.LsjApp
import com.jalvivo.app.core.Prefs
import com.jalvivo.app.core.Session
import com.jalvivo.app.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {
    private lateinit var b: ActivityLoginBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before inflating, so `b` is never initialised on this path and no view code may
        // run afterwards.
        if (Session.loggedIn()) { goMain(); return }
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)
        MainActivity.applySystemBarInsets(b.root)
        b.email.setText(Prefs.email)
        b.btnLogin.setOnClickListener { doLogin() }
        b.openSite.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LsjApp.SITE)))
        }
    }
    private fun doLogin() {
        // The email is trimmed but the password is kept exactly as typed.
        val email = b.email.text?.toString().orEmpty().trim()
        val pw = b.password.text?.toString().orEmpty()
        if (email.isBlank() || pw.isBlank()) { showErr("请输入邮箱和密码"); return }
        // Disabling the button blocks a second tap from starting a parallel login until the
        // finally block re-enables it.
        b.progress.visibility = View.VISIBLE; b.btnLogin.isEnabled = false; b.error.visibility = View.GONE
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { Session.login(email, pw) }
                goMain()
            } catch (e: Exception) { showErr(e.message ?: "登录失败") }
            finally { b.progress.visibility = View.GONE; b.btnLogin.isEnabled = true }
        }
    }
    /**
     * Errors appear both inline and as a toast.
     */
    private fun showErr(msg: String) { b.error.text = msg; b.error.visibility = View.VISIBLE; Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() }
    private fun goMain() { startActivity(Intent(this, MainActivity::class.java)); finish() }
}
