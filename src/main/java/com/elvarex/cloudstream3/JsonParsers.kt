package com.elvarex.cloudstream3

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule
import kotlinx.serialization.json.Json

/** kotlinx.serialization's parser for the app's @Serializable classes. */
val json = Json { ignoreUnknownKeys = true }

/** Jackson with the Kotlin module; the DataStore's values and HTTP replies go through it. */
val mapper: JsonMapper = JsonMapper.builder()
    .addModule(kotlinModule())
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .build()
