/*
 * Stand-in for the outside SafeFile library (no registry serves it): only what the app calls,
 * a picked file or folder and its readable path.
 */
package com.elvarex.safefile

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract

class SafeFile private constructor(private val path: String?) {

    /** The file system path, or null when the uri does not tell it. */
    fun filePath(): String? = path

    companion object {
        /** A file:// uri or a content tree uri of the external storage provider; null for others. */
        @Suppress("UNUSED_PARAMETER")
        fun fromUri(context: Context, uri: Uri): SafeFile? = when (uri.scheme) {
            "file" -> SafeFile(uri.path)
            "content" -> SafeFile(treePath(uri))
            else -> null
        }

        /** "primary:Movies/X" gives <external storage>/Movies/X, "1234-ABCD:X" /storage/1234-ABCD/X. */
        private fun treePath(uri: Uri): String? {
            if (uri.authority != "com.android.externalstorage.documents") return null
            val id = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull() ?: return null
            val volume = id.substringBefore(':')
            val relative = id.substringAfter(':', "")
            val root = if (volume.equals("primary", ignoreCase = true)) {
                Environment.getExternalStorageDirectory().path
            } else {
                "/storage/$volume"
            }
            return if (relative.isEmpty()) root else "$root/$relative"
        }
    }
}
