package com.elvarex.cloudstream3

import java.io.IOException
import okhttp3.Response

/** A reply outside 2xx; [response]'s body is buffered, so it can still be read. */
class HttpStatusException(val response: Response) :
    IOException("HTTP ${response.code} for ${response.request.url}")
