/*
 * Wraps an OkHttp reply for the shared client. Callers either stream the body or read the text,
 * which is cached. parsedSafe maps the text through the shared Jackson mapper.
 */
package com.elvarex.cloudstream3

import com.elvarex.cloudstream3.mvvm.logError
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import okhttp3.Response
import okhttp3.ResponseBody

/** A reply of [app]: [body] streams it, [text] reads it whole once. */
class AppResponse(val okhttpResponse: Response) {
    val body: ResponseBody get() = okhttpResponse.body

    /**
     * Lazy, so every read returns the same string. Reading it consumes the OkHttp body, which can
     * be read only once, so [body] can no longer be streamed.
     */
    val text: String by lazy { body.string() }

    /** The body parsed by [mapper], or null (logged) when it does not parse. */
    inline fun <reified T> parsedSafe(): T? = try {
        // jacksonTypeRef keeps the reified generic arguments, so a type such as List<Foo> parses
        // as written.
        mapper.readValue(text, jacksonTypeRef<T>())
    } catch (t: Throwable) {
        logError(t)
        null
    }
}
