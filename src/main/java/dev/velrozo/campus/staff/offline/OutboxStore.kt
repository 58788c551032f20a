/*
 * The outbox: queued mutations in the app's SQLite database, one row a key. Every read and change
 * but retryAfterAuth and recoverStuck is scoped to a user and school; a null one matches no row.
 * pending claims the rows it hands out as syncing, so a run killed mid-push leaves them for
 * recoverStuck. markFailed and deletePushed touch a row only while it holds the updatedAt that was
 * sent, so an edit queued during a push stays pending.
 */
package dev.velrozo.campus.staff.offline

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The key is the primary key, so the table holds at most one row for each key.
 */
class OutboxStore(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "velrozo_outbox.db", null, 1) {

    /**
     * pending counts rows that are pending or syncing, and total counts every row in the scope.
     */
    data class Counts(val pending: Int, val failed: Int, val needsAuth: Int, val total: Int)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE outbox (key TEXT PRIMARY KEY, kind TEXT NOT NULL, payload TEXT NOT NULL, " +
                "user_id TEXT NOT NULL, school_id TEXT NOT NULL, created_at INTEGER NOT NULL, " +
                "updated_at INTEGER NOT NULL, status TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, last_error TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    /** A newer change to a key replaces the older row and is pending again. */
    fun enqueue(rows: List<QueuedMutation>) {
        val db = writableDatabase
        // All rows go in or none do: an exception skips setTransactionSuccessful, and
        // endTransaction then rolls the batch back.
        db.beginTransaction()
        try {
            rows.forEach { row ->
                val values = ContentValues().apply {
                    put("key", row.key)
                    put("kind", row.kind)
                    put("payload", row.payload)
                    put("user_id", row.userId)
                    put("school_id", row.schoolId)
                    put("created_at", row.createdAt)
                    put("updated_at", row.updatedAt)
                    put("status", PENDING)
                }
                // REPLACE removes the old row and inserts a new one, so attempts goes back to 0
                // and last_error to null along with the new payload and updatedAt.
                db.insertWithOnConflict("outbox", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun counts(userId: String?, schoolId: String?, prefix: String?): Counts {
        val (where, args) = scope(userId, schoolId, prefix) ?: return Counts(0, 0, 0, 0)
        // Each SUM adds up a true-or-false test per row, and COALESCE turns SUM's null on no rows
        // into 0. Rows pending, syncing and failed give Counts(2, 1, 0, 3).
        readableDatabase.rawQuery(
            "SELECT COALESCE(SUM(status IN ('$PENDING', '$SYNCING')), 0), COALESCE(SUM(status = '$FAILED'), 0), " +
                "COALESCE(SUM(status = '$NEEDS_AUTH'), 0), COUNT(*) FROM outbox WHERE $where",
            args
        ).use { it.moveToFirst(); return Counts(it.getInt(0), it.getInt(1), it.getInt(2), it.getInt(3)) }
    }

    fun list(userId: String?, schoolId: String?, prefix: String?, status: String?, limit: Int): List<QueuedMutation> {
        val (where, args) = scope(userId, schoolId, prefix) ?: return emptyList()
        val statusWhere = if (status == null) "" else " AND status = ?"
        // The arguments follow the placeholders in order: the scope's, then the status if given,
        // then the limit.
        return query("$where$statusWhere ORDER BY created_at LIMIT ?", args + listOfNotNull(status, limit.toString()))
    }

    /**
     * Passing a null message clears last_error on the rows brought back.
     */
    fun retryFailed(userId: String?, schoolId: String?) = setStatus(userId, schoolId, listOf(FAILED), PENDING, null)

    fun clear(userId: String?, schoolId: String?) {
        // No prefix, so every row of the user and school goes.
        val (where, args) = scope(userId, schoolId, null) ?: return
        writableDatabase.delete("outbox", where, args)
    }

    /** Rows that waited for sign-in become pending. */
    fun retryAfterAuth() {
        // Not scoped: needs-auth rows of every user and school become pending.
        writableDatabase.update("outbox", ContentValues().apply { put("status", PENDING) }, "status = ?", arrayOf(NEEDS_AUTH))
    }

    /** Rows left syncing by a run that was killed become pending. */
    fun recoverStuck() {
        writableDatabase.update("outbox", ContentValues().apply { put("status", PENDING) }, "status = ?", arrayOf(SYNCING))
    }

    /** Hands out the scope's pending rows, claimed as syncing with one more attempt. */
    fun pending(userId: String?, schoolId: String?): List<QueuedMutation> {
        val (where, args) = scope(userId, schoolId, null) ?: return emptyList()
        val db = writableDatabase
        // Claims first and then reads every syncing row in the scope, so a row left syncing and
        // not yet recovered is handed out again with it.
        db.execSQL("UPDATE outbox SET status = '$SYNCING', attempts = attempts + 1 WHERE $where AND status = '$PENDING'", args)
        return query("$where AND status = '$SYNCING' ORDER BY created_at", args)
    }

    /**
     * Both waiting and in-flight rows stop until sign-in.
     */
    fun markNeedsAuth(userId: String?, schoolId: String?, message: String) =
        setStatus(userId, schoolId, listOf(PENDING, SYNCING), NEEDS_AUTH, message)

    fun markFailed(key: String, updatedAt: Long, message: String) {
        val values = ContentValues().apply { put("status", FAILED); put("last_error", message) }
        // If a newer enqueue replaced the row, its updatedAt differs and nothing changes. Sent
        // with 1 and queued again with 2, markFailed(key, 1) leaves the row pending.
        writableDatabase.update("outbox", values, "key = ? AND updated_at = ?", arrayOf(key, updatedAt.toString()))
    }

    fun deletePushed(items: List<QueuedMutation>) {
        // Each row is deleted on its own, with the same updatedAt guard as markFailed.
        items.forEach { writableDatabase.delete("outbox", "key = ? AND updated_at = ?", arrayOf(it.key, it.updatedAt.toString())) }
    }

    private fun setStatus(userId: String?, schoolId: String?, from: List<String>, to: String, message: String?) {
        val (where, args) = scope(userId, schoolId, null) ?: return
        val values = ContentValues().apply { put("status", to); put("last_error", message) }
        // One placeholder per status: pending and syncing give "?, ?".
        val marks = from.joinToString(", ") { "?" }
        writableDatabase.update("outbox", values, "$where AND status IN ($marks)", args + from)
    }

    private fun scope(userId: String?, schoolId: String?, prefix: String?): Pair<String, Array<String>>? {
        // Without both ids there is no scope; callers then answer zero counts, an empty list or do
        // nothing.
        if (userId == null || schoolId == null) return null
        return if (prefix == null) {
            Pair("user_id = ? AND school_id = ?", arrayOf(userId, schoolId))
        } else {
            // Compares the key's first length(prefix) characters, with no wildcards, so the prefix
            // is bound twice. "score:" matches "score:a:1" but not "scores:1".
            Pair("user_id = ? AND school_id = ? AND substr(key, 1, length(?)) = ?", arrayOf(userId, schoolId, prefix, prefix))
        }
    }

    /**
     * Reads rows until moveToNext fails; use closes the cursor even if a row throws.
     */
    private fun query(where: String, args: Array<String>): List<QueuedMutation> =
        readableDatabase.rawQuery("SELECT * FROM outbox WHERE $where", args).use { cursor ->
            generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toList()
        }

    private fun row(c: Cursor) = QueuedMutation(
        key = c.getString(c.getColumnIndexOrThrow("key")),
        kind = c.getString(c.getColumnIndexOrThrow("kind")),
        payload = c.getString(c.getColumnIndexOrThrow("payload")),
        userId = c.getString(c.getColumnIndexOrThrow("user_id")),
        schoolId = c.getString(c.getColumnIndexOrThrow("school_id")),
        createdAt = c.getLong(c.getColumnIndexOrThrow("created_at")),
        updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at")),
        status = c.getString(c.getColumnIndexOrThrow("status")),
        attempts = c.getInt(c.getColumnIndexOrThrow("attempts")),
        lastError = c.getString(c.getColumnIndexOrThrow("last_error")),
    )

    companion object {
        const val PENDING = "pending"
        const val SYNCING = "syncing"
        const val FAILED = "failed"
        const val NEEDS_AUTH = "needs_auth"
    }
}
