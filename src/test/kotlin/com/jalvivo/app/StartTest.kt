/*
 * Starts the app the way the launcher does, checks that the login form is visible with no saved
 * token, waits until geosite.dat has appeared in the geo directory, and draws the laid-out window
 * into a PNG.
 */
package com.jalvivo.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.jalvivo.app.core.Binaries
import com.jalvivo.app.core.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** The app as a person starts it: the real LsjApp, then the manifest's launcher activity. Leaves target/start.png. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartTest {
    @Test
    fun startsAtTheLoginScreen() {
        Stand.server
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals("com.jalvivo.app.ui.LoginActivity", launch.component!!.className)
        val activity = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        for (id in listOf(R.id.email, R.id.password, R.id.btnLogin)) assertTrue(activity.findViewById<View>(id).isShown)
        assertEquals("", Prefs.token)
        // geosite.dat appears in the background after start-up, so the test polls for it.
        Stand.waitFor("geo data") { File(Binaries.geoDir(app), "geosite.dat").isFile }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The path is relative to the working directory of the test run.
        File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
