package com.torsato.remote

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val email = newEmail()

    @Before
    fun signedIn() {
        Stub.use()
        signIn(ctx, email)
    }

    private fun View.bounds() = IntArray(2).also { getLocationInWindow(it) }.let { Rect(it[0], it[1], it[0] + width, it[1] + height) }

    private fun profile() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

    @Test
    fun profileShowsTheAccountSavesItAndLogsOut() {
        val screen = profile()
        assertEquals("ID: " + UserSession.getPublicId(ctx), screen.text(R.id.publicIdText))
        assertEquals(email, screen.text(R.id.emailText))
        assertEquals("Не подтверждён", screen.text(R.id.verifiedBadge))
        assertEquals("Тариф: FREE", screen.text(R.id.planLabel))
        waitFor("the usage line") { screen.text(R.id.usageLabel) == "Месяц: 0/150 · осталось 150" }
        screen.type(R.id.nameEdit, "Борис")
        screen.type(R.id.cityEdit, "Казань")
        screen.click(R.id.saveButton)
        waitFor("the save") { toast() == "Сохранено" }
        assertEquals("Казань", UserSession.getCity(ctx))
        assertEquals("Борис", runBlocking { CloudApiClient(UserSession.getSessionToken(ctx)).me().getOrThrow() }.getString("display_name"))
        screen.click(R.id.logoutButton)
        assertFalse(UserSession.isLoggedIn(ctx))
        screen.follow(AuthActivity::class.java)
    }

    @Test
    fun plansTickTheCurrentOneAndSubscribeOnceTheAccountHasPaid() {
        val screen = profile()
        screen.click(R.id.upgradeButton)
        val plans = screen.follow(SubscriptionActivity::class.java)
        val cards = plans.findViewById<LinearLayout>(R.id.plansContainer)
        assertEquals(5, cards.childCount)
        assertEquals("Free — 0 ₽ ✓", cards.getChildAt(0).all(TextView::class.java).first().text)
        assertEquals(4, cards.all(MaterialButton::class.java).size)
        shadowOf(Looper.getMainLooper()).idle()
        for (card in cards.all(MaterialCardView::class.java)) {
            val texts = listOf(android.R.id.text1, android.R.id.text2).map { card.findViewById<TextView>(it).bounds() }
            assertTrue(texts.all { it.height() > 0 })
            for (button in card.all(MaterialButton::class.java)) assertTrue(button.height > 0 && texts.none { Rect.intersects(it, button.bounds()) })
        }
        val plus = cards.getChildAt(2).all(MaterialButton::class.java).single()
        plus.performClick()
        waitFor("billing's refusal") { toast() == "Оплата тарифа PLUS не найдена" }
        assertFalse(plans.isFinishing)
        Stub.control("/stub/billing/paid", JSONObject().put("email", email).put("plan_id", "plus"))
        plus.performClick()
        waitFor("the plan to be activated") { plans.isFinishing }
        assertEquals("Тариф Plus активирован", toast())
        assertEquals("plus", UserSession.getPlanId(ctx))
    }

    @Test
    fun healthShowsTheServersSummaryAndOpensTheCompanionApps() {
        Stub.control("/stub/fitness", JSONObject().put("email", email).put("kind", "food").put("calories", 1850.9).put("protein_g", 90).put("water_ml", 1500))
        Stub.control("/stub/fitness", JSONObject().put("email", email).put("kind", "workout").put("volume_kg", 3200))
        val screen = profile()
        screen.click(R.id.healthButton)
        val health = screen.follow(HealthActivity::class.java)
        waitFor("the summary") { health.text(R.id.healthSummary).startsWith("Сегодня") }
        assertEquals("Сегодня: 1850 / 2200 ккал\nБелки: 90 г · Вода: 1500 мл\nТренировки: 1 · объём 3200 кг", health.text(R.id.healthSummary))

        health.click(R.id.openSolenEat)
        assertEquals("https://apps.example/download/SolenEat.apk", shadowOf(health).nextStartedActivity.dataString)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.torsato.solentrain")
        val app = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.torsato.solentrain"; name = "Main" } }
        shadowOf(ctx.packageManager).addResolveInfoForIntent(launcher, app)
        health.click(R.id.openSolenTrain)
        assertEquals("com.torsato.solentrain", shadowOf(health).nextStartedActivity.component?.packageName)
    }

    @Test
    fun healthWithoutDataPointsToTheApps() {
        val health = Robolectric.buildActivity(HealthActivity::class.java).setup().get()
        waitFor("the summary") { health.text(R.id.healthSummary) == "Нет данных. Откройте SolenEat или SolenTrain." }
    }

    @Test
    fun checkForUpdatesSaysUpToDateOrDownloadsAndInstallsTheNewerVersion() {
        forgetFileProviderRoots()
        val screen = profile()
        screen.click(R.id.updateButton)
        waitFor("the up-to-date toast") { toast() == "Актуальная версия v4.0.0" }

        Stub.use(latestCode = 12)
        screen.click(R.id.updateButton)
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Доступна версия 4.1.0."))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the installer") { shadowOf(screen).peekNextStartedActivity() != null }
        val installer = shadowOf(screen).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("content://com.torsato.remote.fileprovider/downloads/Torsato-update.apk", installer.dataString)

        Stub.down()
        screen.click(R.id.updateButton)
        waitFor("the failure toast") { toast() == "Не удалось проверить обновления" }
    }
}
