package com.torsato.remote

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's host here, run by tools/run-app.sh and left out of the test suite: Robolectric starts
 * the launcher activity with the cloud setting the script gives, and the screens it reaches are
 * printed with their visible texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.torsato.remote")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        waitFor("the splash screen to finish") { splash.isFinishing }
        show(splash)
        val next = shadowOf(splash).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        show(screen)
    }

    private fun show(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        activity.window.decorView.all(TextView::class.java)
            .filter { it.isShown && it.text.isNotBlank() }
            .forEach { println("   ${it.text}") }
    }
}
