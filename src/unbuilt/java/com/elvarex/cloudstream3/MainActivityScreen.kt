/*
 * Shows an update dialog that follows the state of a GithubViewModel. GithubView gets the view
 * model from the hosting activity, collects its state and passes that state, along with the view
 * model's onAction, to GithubState. GithubState chooses a title, body, buttons and dismiss rule
 * for each dialog state, then draws a single AlertDialog. Button taps and dismiss requests go back
 * as GithubAction values (Dismiss, SearchForUpdate, Update), and the view model's next state
 * recomposes the dialog. Nothing is drawn when no view model can be made or the state holds no
 * dialog.
 */
package com.elvarex.cloudstream3

import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.elvarex.cloudstream3.mvvm.getStackTracePretty
import com.elvarex.cloudstream3.ui.settings.ApkUpdater
import com.elvarex.cloudstream3.ui.settings.GithubAction
import com.elvarex.cloudstream3.ui.settings.GithubState
import com.elvarex.cloudstream3.ui.settings.GithubUpdateDialogState
import com.elvarex.cloudstream3.ui.settings.GithubViewModel
import com.elvarex.cloudstream3.utils.GitInfo
import com.elvarex.cloudstream4.compose.BlackButton
import com.elvarex.cloudstream4.compose.Screen
import com.elvarex.cloudstream4.compose.WhiteButton
import com.elvarex.cloudstream4.rememberAppSettings
import com.mihon.material.padding

object MainActivityScreen : Screen {
    @Composable
    fun GithubView() {
        // Returns before collecting anything when the host is not a ComponentActivity, so the
        // dialog cannot appear in that case.
        val viewModel = githubViewModel() ?: return
        // collectAsState recomposes this function on every new state, so the dialog always shows
        // the latest value.
        val state by viewModel.state.collectAsState()
        GithubState(state, viewModel::onAction)
    }

    @Composable
    fun GithubState(
        state: GithubState,
        onAction: (GithubAction) -> Unit,
    ) {
        // A null dialog means there is nothing to show, so the function renders nothing.
        val dialog = state.dialog ?: return

        // These five values are declared without initial values, so every when branch must assign
        // all of them or return. A new dialog state added without all five will not compile.
        val title: String
        val text: @Composable () -> Unit
        val confirm: @Composable () -> Unit
        val dismiss: @Composable () -> Unit
        val allowDismiss: Boolean

        when (val dialogState = dialog.state) {
            GithubUpdateDialogState.Loading -> {
                // Loading, NoUpdateFound and Error show only when the user started the check. A
                // check the user did not start stays silent until an update is found or a download
                // is running.
                if (!dialog.isFromUser) return

                title = stringResource(R.string.loading)
                text = {
                    CircularProgressIndicator()
                }
                confirm = {}
                dismiss = {
                    BlackButton(
                        onClick = { onAction(GithubAction.Dismiss) },
                        text = stringResource(R.string.cancel)
                    )
                }
                allowDismiss = true
            }

            GithubUpdateDialogState.NoUpdateFound -> {
                if (!dialog.isFromUser) return

                title = stringResource(R.string.no_update_found)
                // An empty Text keeps the body slot filled while showing nothing.
                text = {
                    Text("")
                }
                confirm = {
                    WhiteButton(
                        onClick = { onAction(GithubAction.Dismiss) },
                        text = stringResource(R.string.ok)
                    )
                }
                dismiss = {}
                allowDismiss = true
            }

            is GithubUpdateDialogState.Error -> {
                if (!dialog.isFromUser) return

                title = stringResource(R.string.download_failed)
                text = {
                    Text(
                        text = dialogState.error.getStackTracePretty()
                    )
                }
                // On error, the confirm button sends SearchForUpdate to run the check again, while
                // the dismiss button just closes the dialog.
                confirm = {
                    WhiteButton(
                        onClick = { onAction(GithubAction.SearchForUpdate) },
                        text = stringResource(R.string.check_for_update)
                    )
                }
                dismiss = {
                    BlackButton(
                        onClick = { onAction(GithubAction.Dismiss) },
                        text = stringResource(R.string.ok)
                    )
                }
                allowDismiss = true
            }

            is GithubUpdateDialogState.UpdateFound -> {
                // When oldSha is null, the fixed literal is used in the title. When newSha is
                // null, the file's displayName is used instead.
                title = stringResource(
                    R.string.new_update_format,
                    dialogState.oldSha ?: "4.9.33",
                    dialogState.newSha ?: dialogState.file.displayName
                )
                text = {
                    Text(
                        text = dialogState.file.changeLog
                    )
                }
                // The Update action carries the file from this state, so the view model downloads
                // exactly the file the dialog describes.
                confirm = {
                    WhiteButton(
                        onClick = { onAction(GithubAction.Update(dialogState.file)) },
                        text = stringResource(R.string.update)
                    )
                }
                dismiss = {
                    BlackButton(
                        onClick = { onAction(GithubAction.Dismiss) },
                        text = stringResource(R.string.cancel)
                    )
                }

                allowDismiss = true
            }

            is GithubUpdateDialogState.DownloadProgress -> {
                title = stringResource(R.string.update_notification_downloading)
                text = {
                    val context = LocalContext.current
                    if (dialogState.total != null) {
                        // The fraction is progress divided by total. For example, 30 MB of 120 MB
                        // gives 0.25. Clamping keeps a progress past the total, or a negative
                        // value, between 0 and 1 for both the label and the bar.
                        val progressClamped =
                            (dialogState.progress.toFloat() / dialogState.total).coerceIn(
                                0f,
                                1.0f
                            )

                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // toInt truncates, so 0.999 shows as 99% rather than 100%.
                            // formatFileSize turns the byte counts into readable sizes for the
                            // current context.
                            Text(
                                text = "${(progressClamped * 100).toInt()}%" +
                                        " (${
                                            Formatter.formatFileSize(
                                                context,
                                                dialogState.progress
                                            )
                                        }" +
                                        " / ${Formatter.formatFileSize(context, dialogState.total)})",
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center,
                            )

                            Spacer(Modifier.height(MaterialTheme.padding.medium))

                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onBackground,
                                trackColor = MaterialTheme.colorScheme.surfaceVariant,
                                progress = { progressClamped },
                            )
                        }
                    } else {
                        // With an unknown total, only the bytes received so far are shown. The bar
                        // gets no progress lambda, so it is drawn in its indeterminate form.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = Formatter.formatFileSize(context, dialogState.progress),
                                color = MaterialTheme.colorScheme.onBackground,
                                style = MaterialTheme.typography.bodyMedium,
                                textAlign = TextAlign.Center,
                            )

                            Spacer(Modifier.height(MaterialTheme.padding.medium))

                            LinearProgressIndicator(
                                modifier = Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onBackground,
                                trackColor = MaterialTheme.colorScheme.surfaceVariant
                            )
                        }
                    }
                }
                confirm = {}
                dismiss = {
                    BlackButton(
                        onClick = { onAction(GithubAction.Dismiss) },
                        text = stringResource(R.string.cancel)
                    )
                }
                // During a download, tapping outside the dialog or pressing back does nothing. The
                // Cancel button still sends Dismiss explicitly.
                allowDismiss = false
            }
        }

        // usePlatformDefaultWidth = false lifts the platform's default dialog width limit, leaving
        // long change logs and stack traces more room.
        AlertDialog(
            onDismissRequest = {
                if (allowDismiss) {
                    // Dismiss requests from outside taps or back presses reach the view model only
                    // when the current state allows them.
                    onAction(GithubAction.Dismiss)
                }
            },
            confirmButton = confirm,
            dismissButton = dismiss,
            title = {
                Text(title)
            },
            text = text,
            containerColor = MaterialTheme.colorScheme.background,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            )
        )
    }

    @Composable
    override fun Content() {

    }

    @Composable
    fun githubViewModel(): GithubViewModel? {
        // The safe cast returns null instead of throwing when the local activity is missing or is
        // not a ComponentActivity.
        val activity = LocalActivity.current as? ComponentActivity ?: return null
        val settings = rememberAppSettings()
        // The view model is scoped to the activity's ViewModelStore, so every caller in that
        // activity shares one instance. The factory runs only when no instance exists yet, so the
        // settings and commit hash are taken once, at creation.
        return viewModel(viewModelStoreOwner = activity) {
            // The arguments are positional and their meaning is set by GithubViewModel's
            // constructor. The fourth is the standard Android APK MIME type, and the commit hash
            // is read from the activity through GitInfo.
            GithubViewModel(
                "example-owner",
                "cloudstream",
                "pre-release",
                "application/vnd.android.package-archive",
                "4.9.33",
                false,
                false,
                GitInfo.currentCommitHash(activity),
                settings,
                ApkUpdater,
            )
        }

    }
}
