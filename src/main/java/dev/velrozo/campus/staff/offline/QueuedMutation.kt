/*
 * One queued offline change as the outbox holds it: the key it replaces by, its kind, the JSON
 * payload, the user and school it belongs to, and how its sync stands.
 */
package dev.velrozo.campus.staff.offline

data class QueuedMutation(
    val key: String,
    val kind: String,
    val payload: String,
    val userId: String,
    val schoolId: String,
    val createdAt: Long,
    val updatedAt: Long,
    val status: String = OutboxStore.PENDING,
    val attempts: Int = 0,
    val lastError: String? = null,
) {
    companion object {
        /** The kind is the key's first segment, so "score:<assessment>:<student>" gives "score". */
        fun kindFor(key: String): String = key.substringBefore(':')
    }
}
