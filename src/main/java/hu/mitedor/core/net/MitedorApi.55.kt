package hu.mitedor.core.net

// This file shows part of the MitedorApi class. It holds the village, command,
// mail and report actions, each of which posts a form to the server through the
// helper below. The helper is declared in another part of the class:
//
//   private suspend fun action(path: String, form: ParametersBuilder.() -> Unit)

class MitedorApi {

    suspend fun build(building: String) {
        action("/local/api/v1/village/build") {
            append("building", building)
        }
    }

    suspend fun train(building: String, units: Map<String, Int>) {
        action("/local/api/v1/village/train") {
            append("building", building)
            // Only units with a positive count are sent.
            for ((key, count) in units) {
                // An empty map or one with only zero counts sends just the building field.
                if (count > 0) {
                    append(key, count.toString())
                }
            }
        }
    }

    suspend fun research(unit: String) {
        action("/local/api/v1/village/research") {
            append("unit", unit)
        }
    }

    suspend fun selectVillage(id: Long) {
        action("/local/api/v1/village/select") {
            append("id", id.toString())
        }
    }

    suspend fun finishFirstBuild() {
        // The form stays empty; the path alone names the request.
        action("/local/api/v1/village/finish") {
        }
    }

    suspend fun sendArmy(
        units: Map<String, Int>,
        type: String = "attack",
        targetKind: String? = null,
        targetId: Long = 0L,
        targetVillageId: Long = 0L,
        targetUser: String? = null,
        x: Int? = null,
        y: Int? = null,
        catapultTarget: String? = null,
    ) {
        action("/local/api/v1/command/send") {
            append("command_type", type)
            if (targetKind != null) {
                append("target_kind", targetKind)
            }
            // A zero id counts as no target, so 0L is never sent as target_id; target_village_id
            // below follows the same rule, while null marks the other fields as absent.
            if (targetId != 0L) {
                append("target_id", targetId.toString())
            }
            if (targetVillageId != 0L) {
                append("target_village_id", targetVillageId.toString())
            }
            if (targetUser != null) {
                append("target_user", targetUser)
            }
            if (x != null) {
                append("x", x.toString())
            }
            if (y != null) {
                append("y", y.toString())
            }
            if (catapultTarget != null) {
                append("catapult_target", catapultTarget)
            }
            // Only units with a positive count are sent.
            for ((key, count) in units) {
                if (count > 0) {
                    // Unit keys become form field names next to the fixed fields above, so {"axe"
                    // to 5} sends axe=5.
                    append(key, count.toString())
                }
            }
        }
    }

    /**
     * With the default recall = false this cancels the command; only recall = true sends "recall".
     */
    suspend fun recallCommand(id: Long, recall: Boolean = false) {
        action("/local/api/v1/command/action") {
            append("action", if (recall) "recall" else "cancel")
            append("id", id.toString())
        }
    }

    suspend fun sendMail(to: String, subject: String, body: String) {
        // Send, read and delete share this path; the action field alone tells them apart.
        action("/local/api/v1/mail/action") {
            append("action", "send")
            append("to", to)
            append("subject", subject)
            append("body", body)
        }
    }

    suspend fun markMailRead(id: Long) {
        action("/local/api/v1/mail/action") {
            append("action", "read")
            append("id", id.toString())
        }
    }

    suspend fun deleteMail(id: Long) {
        action("/local/api/v1/mail/action") {
            append("action", "delete")
            append("id", id.toString())
        }
    }

    suspend fun markReportRead(id: Long, read: Boolean = true) {
        action("/local/api/v1/reports/action") {
            // Passing read = false marks the report unread.
            append("action", if (read) "read" else "unread")
            append("id", id.toString())
        }
    }

    suspend fun deleteReport(id: Long) {
        action("/local/api/v1/reports/action") {
            append("action", "delete")
            append("id", id.toString())
        }
    }
}
