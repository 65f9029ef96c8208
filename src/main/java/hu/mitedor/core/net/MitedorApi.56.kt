package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.DeleteAllReportsResponse
import io.ktor.client.HttpClient

/**
 * The constructor is internal, so only code in this module can create an instance.
 */
public class MitedorApi internal constructor(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** Deletes every report in the given folder with a single form post. */
    public suspend fun deleteAllReports(folder: String): DeleteAllReportsResponse =
        callForm("/local/api/v1/reports/action") {
            append("action", "delete_all")
            append("folder", folder)
        }

    /** Marks one notification as read. */
    public suspend fun markNotificationRead(id: Long) {
        action("/local/api/v1/notifications/action") {
            append("action", "read")
            // Form fields carry text, so the Long id is sent as its decimal string, e.g. 42
            // becomes "42".
            append("id", id.toString())
        }
    }

    /** Marks every notification as read. */
    public suspend fun markAllNotificationsRead() {
        action("/local/api/v1/notifications/action") {
            // Unlike markNotificationRead, no id field is sent; only the action value is posted.
            append("action", "read_all")
        }
    }

    /** Claims the reward of a quest. */
    public suspend fun claimQuest(id: String) {
        action("/local/api/v1/quest/claim") {
            append("id", id)
        }
    }
}
