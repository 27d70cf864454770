package com.elvarex.cloudstream3.ui.player

/**
 * Sorts ascending, so "2" comes before "10" rather than after it.
 */
class SubtitleSuffixComparator : Comparator<SubtitleData> {
    override fun compare(first: SubtitleData, second: SubtitleData): Int {
        // Suffixes are compared as numbers; a suffix that isn't a number counts as 0
        return compareValues(first.nameSuffix.toIntOrNull() ?: 0, second.nameSuffix.toIntOrNull() ?: 0)
    }
}
