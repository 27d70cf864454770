/*
 * Shows a Compose list of the stored accounts, themed from the UI settings. Each row shows the
 * account's image and name, and the selected account's name is drawn in the primary colour. A tap
 * writes the account's keyIndex to selectedAccountNumberFlow and finishes the activity. The
 * account list is read once, while the selection is collected as state, so the highlight follows
 * the flow.
 */
package com.elvarex.cloudstream3.ui.account

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.elvarex.cloudstream3.R
import com.elvarex.cloudstream3.utils.DataStoreHelper
import com.elvarex.cloudstream4.AppSettings
import com.elvarex.cloudstream4.compose.circleBorder
import com.elvarex.cloudstream4.compose.focusOutline
import com.elvarex.cloudstream4.theme.CloudStreamTheme
import com.elvarex.cloudstream4.theme.perfToColor
import com.elvarex.cloudstream4.theme.perfToMode
import com.mihon.material.padding

/** The account picker: a tap on an account selects it (DataStoreHelper) and closes the picker. */
class AccountSelectActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once in onCreate, so accounts added while the picker is open do not appear until it
        // is opened again.
        val accounts = DataStoreHelper.getAccounts(this)
        // The theme mode and primary colour come from these stored UI preferences, converted by
        // perfToMode and perfToColor.
        val ui = AppSettings(this).ui
        setContent {
            CloudStreamTheme(perfToMode(ui.theme.get()), perfToColor(ui.primaryColor.get())) {
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    Column(
                        Modifier.systemBarsPadding().padding(MaterialTheme.padding.medium),
                        verticalArrangement = Arrangement.spacedBy(MaterialTheme.padding.small),
                    ) {
                        Text(stringResource(R.string.category_account), style = MaterialTheme.typography.titleLarge)
                        // Collected as Compose state, so any new value on the flow recomposes the
                        // rows and moves the highlight.
                        val selected by DataStoreHelper.selectedAccountNumberFlow.collectAsState()
                        accounts.forEach { account ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .focusOutline()
                                    .clickable {
                                        // Writing the flow's value is the whole selection.
                                        // finish() then returns to the screen that opened the
                                        // picker, and there is no separate confirmation step.
                                        DataStoreHelper.selectedAccountNumberFlow.value = account.keyIndex
                                        finish()
                                    }
                                    .padding(MaterialTheme.padding.small),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The image falls back in order: the custom image, then the
                                // profile image at defaultImageIndex, then the first profile
                                // image. getOrNull covers an out-of-range index, so index 9 with 4
                                // images gives the first one. There is no content description
                                // because the name beside it labels the row.
                                AsyncImage(
                                    model = account.customImage
                                        ?: DataStoreHelper.profileImages.getOrNull(account.defaultImageIndex)
                                        ?: DataStoreHelper.profileImages.first(),
                                    contentDescription = null,
                                    modifier = Modifier.circleBorder(50.dp),
                                    contentScale = ContentScale.Crop,
                                )
                                Spacer(Modifier.width(MaterialTheme.padding.medium))
                                // An account is highlighted when its keyIndex equals the collected
                                // selection; every other account uses the onBackground colour.
                                Text(
                                    account.name,
                                    style = MaterialTheme.typography.titleMedium,
                                    color = if (account.keyIndex == selected) MaterialTheme.colorScheme.primary
                                    else MaterialTheme.colorScheme.onBackground,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
