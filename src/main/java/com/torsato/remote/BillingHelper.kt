/*
 * Lists the four monthly store product IDs and maps each one to a plan name; planIdForProduct
 * returns "free" for any other ID.
 */
package com.torsato.remote

object BillingHelper {
    val PRODUCT_IDS = listOf(
        "torsato_starter_monthly",
        "torsato_plus_monthly",
        "torsato_pro_monthly",
        "torsato_business_monthly",
    )

    fun planIdForProduct(productId: String): String = when (productId) {
        "torsato_starter_monthly" -> "starter"
        "torsato_plus_monthly" -> "plus"
        "torsato_pro_monthly" -> "pro"
        "torsato_business_monthly" -> "business"
        else -> "free"
    }
}
