package com.elvarex.cloudstream3

import com.fasterxml.jackson.core.type.TypeReference

/**
 * Jackson TypeReference for reading the pending trial welcome flag.
 */
internal class PendingTrialWelcomeTypeRef : TypeReference<Boolean>()
