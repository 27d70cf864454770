/*
 * Drives the app end to end inside Robolectric. It starts BackendStandIn, points
 * JetstreamEndpoints at it, builds each activity, waits for its background work, then reports the
 * activity and any new dialogs. Reporting walks the view tree, reading Compose text from semantics
 * and TextView text directly, and draws the root into a PNG when native graphics are available.
 */
package com.elvarex.cloudstream3

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.elvarex.cloudstream3.utils.JetstreamEndpoints
import com.jetstream.standin.BackendStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start (./start.sh), not a test: the normal test run excludes it (pom.xml). Plays
 * the Android host's part: starts the backend stand-in on this machine, points the app at it and
 * opens MainActivity, then DeviceActivationActivity, printing the texts that each screen and its
 * dialogs show, and saving screenshots to target/screens/ where Robolectric's native graphics runs.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    /**
     * True only when Robolectric is configured for native graphics; otherwise only texts are
     * printed.
     */
    private val native = ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE
    private val screens = File("target/screens")
    /**
     * Dialogs already printed: MainActivity's dialogs stay in the shown list, so without this set
     * they would print again under the second activity.
     */
    private val reported = mutableSetOf<Dialog>()

    @Test
    fun launch() {
        val standIn = BackendStandIn()
        val base = standIn.start()
        println("Backend stand-in: $base")
        println(if (native) "Screenshots: ${screens.absolutePath}" else "No native graphics here: texts only")
        JetstreamEndpoints.setCustomBaseUrl(base)
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // MainActivity is reported only after its lock dialog shows.
            idleUntil { main.lockDialog?.isShowing == true }
            settle()
            report("MainActivity", main)
            val activation = Robolectric.buildActivity(DeviceActivationActivity::class.java).setup().get()
            settle()
            report("DeviceActivationActivity", activation)
        } finally {
            standIn.stop()
        }
    }

    /** Lets the background work of the screen (network, dialogs) finish. */
    private fun settle() {
        // Idles for three seconds of wall-clock time, however soon the work finishes.
        val end = System.currentTimeMillis() + 3_000
        idleUntil { System.currentTimeMillis() > end }
    }

    private fun report(name: String, activity: Activity) {
        print(name, activity.window.decorView)
        // add returns false for a dialog already reported, so each dialog appears once; numbering
        // restarts at 1 for each activity.
        ShadowDialog.getShownDialogs().filter { it.isShowing && reported.add(it) }.forEachIndexed { i, dialog ->
            print("$name-dialog-${i + 1}", dialog.window!!.decorView)
        }
    }

    private fun print(name: String, root: View) {
        println("== $name")
        texts(root).forEach { println("  $it") }
        // A view not yet laid out has zero size, which createBitmap rejects, so such a view gets
        // texts only.
        if (native && root.width > 0 && root.height > 0) {
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            screens.mkdirs()
            val file = File(screens, "$name.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  [screenshot ${file.path}]")
        }
    }

    /** Texts of the shown views, Compose ones read from their semantics. */
    private fun texts(view: View): List<String> = when {
        // A hidden view and all of its children are skipped.
        !view.isShown -> emptyList()
        // Checked before ViewGroup because the Compose host view is itself a ViewGroup with no
        // TextView children, and its text lives in semantics.
        view is ViewRootForTest -> composeTexts(view.semanticsOwner.unmergedRootSemanticsNode)
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Depth first, parent before children, over the unmerged tree, so each Text node gives its own
     * strings.
     */
    private fun composeTexts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { composeTexts(it) }
}
