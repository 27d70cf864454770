// Stand-in for the accessors that the Compose resources Gradle plugin generates (this build has
// no Gradle): written by hand in the generated form. The files sit where the library reads them
// on Android, the assets folder: src/main/assets/composeResources/<this package>/.
@file:OptIn(InternalResourceApi::class)

package com.elvarex.cloudstream4.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Holds the drawable accessors as extensions on the nested drawable object, so callers read them
 * as Res.drawable.check.
 */
internal object Res {
    object drawable
}

/**
 * Path prefix shared by every file of this package, relative to the assets root.
 */
private const val MD = "composeResources/com.elvarex.cloudstream4.generated.resources/"

/**
 * Built once on first access and reused; the empty qualifier set makes the one file serve every
 * configuration.
 */
internal val Res.drawable.check: DrawableResource by lazy {
    DrawableResource("drawable:check", setOf(ResourceItem(setOf(), "${MD}drawable/check.xml", -1, -1)))
}
