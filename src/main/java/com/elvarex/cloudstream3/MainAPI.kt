/*
 * Holds a provider's mutable name, language and site URL. The loader sets the fields after
 * building it with the no-argument constructor.
 */
package com.elvarex.cloudstream3

/**
 * A loaded provider: its name, its language code and the site it reads. A provider class has a
 * constructor without arguments, so a copy can be made under another name and URL.
 */
open class MainAPI {
    open var name: String = ""
    open var lang: String = "en"
    open var mainUrl: String = ""
}
