package com.torsato.remote

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun launch() = Robolectric.buildActivity(
        SplashActivity::class.java,
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.torsato.remote"),
    ).setup().get()

    @Test
    fun offlineStartSaysSoAndGoesOnToSignIn() {
        Stub.down()
        val splash = launch()
        waitFor("splash to finish") { splash.isFinishing }
        assertTrue(splash.text(R.id.splashStatus), splash.text(R.id.splashStatus).isNotBlank())
        splash.follow(AuthActivity::class.java)
    }
}
