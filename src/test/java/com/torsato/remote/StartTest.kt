/*
 * Tests the splash screen, launched as the launcher entry, in two cases: when nothing answers at
 * the cloud address, and when the stub advertises version code 12 instead of the default 11. A
 * listener is attached to the status line after launch to record every status text. Each test then
 * waits for the splash to finish or to start the installer, and checks which activity it hands off
 * to.
 */
package com.torsato.remote

import android.app.Activity
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * The intent matches a launcher start for this package.
     */
    private fun launch() = Robolectric.buildActivity(
        SplashActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.torsato.remote"),
    ).setup()

    /** Every text the splash status line shows from now on. */
    private fun statuses(splash: Activity) =
        mutableListOf<String>().also { seen -> splash.findViewById<TextView>(R.id.splashStatus).doAfterTextChanged { seen += it.toString() } }

    @Test
    fun offlineStartSaysSoAndGoesOnToSignIn() {
        // Points the app at a port that was freed right away, so connections are refused.
        Stub.down()
        val splash = launch().get()
        val seen = statuses(splash)
        waitFor("splash to finish") { splash.isFinishing }
        // The recorded statuses serve as the failure message, so a failed check shows everything
        // the splash displayed.
        assertTrue(seen.toString(), seen.any { it.startsWith("Failed to connect") })
        splash.follow(AuthActivity::class.java)
    }

    @Test
    fun aNewerVersionIsDownloadedAndHandedToTheInstallerThenTheChatOpens() {
        Stub.use(latestCode = 12)
        signIn(ctx)
        // The content URI checked below must resolve against this test's download folder, not
        // against roots cached by an earlier test.
        forgetFileProviderRoots()
        val controller = launch()
        val splash = controller.get()
        val seen = statuses(splash)
        // Peeking leaves the intent in place; the next line takes it off, so that follow later
        // sees the activity started after the installer.
        waitFor("the installer") { shadowOf(splash).peekNextStartedActivity() != null }
        val installer = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.torsato.remote.fileprovider/downloads/Torsato-update.apk", installer.dataString)
        assertEquals("Установка…", splash.text(R.id.splashStatus))
        assertTrue(seen.toString(), seen.containsAll(listOf("Torsato Cloud cloud-stub 1.0: последняя версия 4.1.0", "Загрузка: 100%")))
        val apk = File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Torsato-update.apk")
        // The downloaded file is a zip from the stub whose version.txt entry names the advertised
        // version.
        assertEquals("4.1.0 (12)\n", ZipFile(apk).use { z -> z.getInputStream(z.getEntry("version.txt")).reader().readText() })
        // Pausing and resuming stands in for the return from the installer; after that, the
        // signed-in splash is expected to open the chat.
        controller.pause().resume()
        waitFor("the next screen") { splash.isFinishing }
        splash.follow(MainActivity::class.java)
    }
}
