/*
 * Wraps JSON parsing with the app's shared Jackson mapper.
 */
package com.elvarex.cloudstream3.utils

import com.elvarex.cloudstream3.mapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef

/**
 * The reified T, passed as a jacksonTypeRef, keeps generic types such as List<Foo> intact when
 * parsing.
 */
object AppUtils {
    /** Parses [value] with [mapper]; throws when it does not parse. */
    inline fun <reified T> parseJson(value: String): T = mapper.readValue(value, jacksonTypeRef<T>())
}
