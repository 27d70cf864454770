/*
 * Reapplies the license-based API filter when the host is MainActivity, then reloads the home feed
 * for the selected API and shows a reload toast.
 */
package com.elvarex.cloudstream3.ui.home

import android.widget.Toast
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity

import com.elvarex.cloudstream3.CommonActivity
import com.elvarex.cloudstream3.MainActivity
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.ui.APIRepository

/** Применить фильтр API по лицензии и заново загрузить главную. */
@MainThread
internal fun reloadHomeAction(
    activity: FragmentActivity?,
    fragment: HomeFragment,
) {
    (activity as? MainActivity)?.apply {
        applyApisLicenseFilter()
    }
    // Uses the selected API name, or the none API's name when nothing is selected. The filter
    // above has already run by this point.
    fragment.homeViewModel.loadAndCancel(
        fragment.homeViewModel.apiName.value ?: APIRepository.noneApi.name, true, true
    )
    CommonActivity.showToast(R.string.action_reload, Toast.LENGTH_SHORT)
}
