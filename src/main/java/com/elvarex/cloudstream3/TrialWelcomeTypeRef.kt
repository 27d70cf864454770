package com.elvarex.cloudstream3

import com.fasterxml.jackson.core.type.TypeReference

/**
 * Jackson TypeReference for reading the trial welcome flag.
 */
internal class TrialWelcomeTypeRef : TypeReference<Boolean>()
