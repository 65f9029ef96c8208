package hu.mitedor.core.net

import hu.mitedor.core.auth.TokenStore
import hu.mitedor.core.model.SimulationResponse
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.setBody
import io.ktor.http.HttpMethod
import io.ktor.http.parameters

class MitedorApi(
    private val tokens: TokenStore,
    private val nyelv: () -> String,
    private val root: String,
    private val http: HttpClient,
) {

    /** A harc-szimulátor (részleges sereg-összetétel: csak a pozitív darabszámok kerülnek a kérésbe). */
    suspend fun simulate(
        attacker: Map<String, Int>,
        defender: Map<String, Int>,
        wall: Int = 0,
    ): SimulationResponse = call(HttpMethod.Post, "/local/api/v1/simulate") {
        setBody(
            FormDataContent(
                parameters {
                    // Counts of zero or below are skipped, so an empty side sends no fields; the
                    // att_/def_ prefixes keep the same unit id distinct per side.
                    attacker.forEach { (id, n) -> if (n > 0) append("att_$id", n.toString()) }
                    defender.forEach { (id, n) -> if (n > 0) append("def_$id", n.toString()) }
                    // Unlike unit counts, wall is always sent, even at 0.
                    append("wall", wall.toString())
                }
            )
        )
    }

}
