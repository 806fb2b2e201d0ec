/*
 * When the previous comparator ties, sorts by the candidate's index in tries, later entries first;
 * a candidate missing from tries gets -1 and sorts last.
 */
package com.garromex.app.companion.data

/**
 * Holds tries, reader, candidate and address, and each invoke passes them to
 * BestEffort.evaluateCandidate and returns its result.
 */
class BestEffortExternalSyntheticLambda1(
    val tries: List<*>,
    val reader: MemoryReader,
    val candidate: BestEffort.Candidate,
    val address: Long,
) : () -> Any? {
    override fun invoke(): Any? {
        return BestEffort.evaluateCandidate(tries, reader, candidate, address)
    }
}
