/*
 * Models user profiles with a single built-in account. selectedAccountNumberFlow holds the chosen
 * keyIndex, and currentAccount looks that number up in getAccounts each time it is read.
 */
package com.elvarex.cloudstream3.utils

import android.content.Context
import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.R
import kotlinx.coroutines.flow.MutableStateFlow

/** The user accounts (profiles). This part of the app has one: the default account. */
object DataStoreHelper {
    data class Account(
        val keyIndex: Int,
        val name: String,
        /** A picture the user chose, else [profileImages] at [defaultImageIndex]. */
        val customImage: String? = null,
        val defaultImageIndex: Int = 0,
    )

    /** The default profile pictures (drawables). */
    val profileImages = listOf(
        R.drawable.profile_bg_red,
        R.drawable.profile_bg_blue,
        R.drawable.profile_bg_green,
    )

    /** The selected account's number; the account picker sets it. */
    val selectedAccountNumberFlow = MutableStateFlow(0)

    /**
     * keyIndex 0 matches the flow's initial value 0, so currentAccount finds this account until
     * the number changes.
     */
    fun getDefaultAccount(context: Context): Account =
        Account(keyIndex = 0, name = context.getString(R.string.category_account))

    /** The accounts to pick from. */
    fun getAccounts(context: Context): List<Account> = listOf(getDefaultAccount(context))

    /** The selected account, or null without an application context or a matching account. */
    val currentAccount: Account?
        get() = CloudStreamApp.context?.let { context ->
            getAccounts(context).firstOrNull { it.keyIndex == selectedAccountNumberFlow.value }
        }
}
