/*
 * One guest plan choice: optional product and variant ids, with a required label and price.
 */
package com.elvarex.cloudstream3.utils

data class GuestPlanOption(
    val productId: String?,
    val variantId: String?,
    val label: String,
    val price: String,
)
