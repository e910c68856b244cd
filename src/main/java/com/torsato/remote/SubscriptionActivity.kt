/*
 * Shows a fixed list of subscription plans as cards and lets the user activate one of them.
 * onCreate builds one card per entry of plans. It marks the card whose id matches the plan id
 * stored in UserSession with a check, and adds a subscribe button only to plans that have a
 * productId and are not current. A tap goes to onSubscribe, which calls the cloud API in
 * lifecycleScope. On success it stores the returned profile and the new plan id in UserSession and
 * closes the screen.
 */
package com.torsato.remote

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.launch

class SubscriptionActivity : AppCompatActivity() {

    /**
     * id is what gets compared with the stored plan and sent to activatePlan; a null productId
     * means the plan gets no subscribe button, as with free.
     */
    data class PlanUi(
        val id: String,
        val title: String,
        val price: String,
        val desc: String,
        val productId: String?,
    )

    /**
     * List order is the order the cards appear in.
     */
    private val plans = listOf(
        PlanUi("free", "Free", "0 ₽", "5/день · дальше подписка", null),
        PlanUi("starter", "Starter", "199 ₽/мес", "350 сообщ./мес · файлы", "torsato_starter_monthly"),
        PlanUi("plus", "Plus", "499 ₽/мес", "1500 сообщ. · agent", "torsato_plus_monthly"),
        PlanUi("pro", "Pro", "999 ₽/мес", "5000 сообщ. · приоритет", "torsato_pro_monthly"),
        PlanUi("business", "Business", "2999 ₽/мес", "15000 сообщ. · 5 устройств", "torsato_business_monthly"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.subscriptions_title)

        findViewById<TextView>(R.id.apiInfoText).text =
            "v4.0.0 · https://api.cloud-remote.example"

        val container = findViewById<LinearLayout>(R.id.plansContainer)
        /**
         * Read once, so the check mark and buttons reflect the plan at creation and do not change
         * while the screen stays open.
         */
        val current = UserSession.getPlanId(this)

        for (p in plans) {
            val card = MaterialCardView(this).apply {
                radius = 36f
                useCompatPadding = true
                cardElevation = 4f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = 16 }
            }
            // attachToRoot is false because the row is added to the column below rather than
            // straight into the card.
            val inner = layoutInflater.inflate(
                android.R.layout.simple_list_item_2,
                card,
                false,
            )
            val t1 = inner.findViewById<TextView>(android.R.id.text1)
            val t2 = inner.findViewById<TextView>(android.R.id.text2)
            // For example, with current equal to "plus" the Plus card reads its title and price
            // followed by " ✓".
            t1.text = "${p.title} — ${p.price}" + if (p.id == current) " ✓" else ""
            t2.text = p.desc
            val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(inner) }
            card.addView(column)
            // Free never gets a button because its productId is null, and the current plan is
            // skipped so it cannot be bought again.
            if (p.productId != null && p.id != current) {
                val btn = MaterialButton(this).apply {
                    text = getString(R.string.subscribe)
                    // p is a fresh val each iteration, so every button activates its own plan.
                    setOnClickListener { onSubscribe(p) }
                }
                // The button goes under the texts.
                column.addView(btn)
            }
            container.addView(card)
        }
    }

    private fun onSubscribe(plan: PlanUi) {
        lifecycleScope.launch {
            // A client is built per tap with whatever session token is stored at that moment.
            val api = CloudApiClient(UserSession.getSessionToken(this@SubscriptionActivity))
            api.activatePlan(plan.id).onSuccess { data ->
                data.optJSONObject("user")?.let { UserSession.saveProfile(this@SubscriptionActivity, it) }
                UserSession.updatePlan(this@SubscriptionActivity, plan.id)
                Toast.makeText(this@SubscriptionActivity, "Тариф ${plan.title} активирован", Toast.LENGTH_LONG).show()
                finish()
            }.onFailure {
                // On failure the screen stays open, so the user can tap again.
                Toast.makeText(this@SubscriptionActivity, it.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Pairs with the up arrow enabled in onCreate and simply closes the screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
