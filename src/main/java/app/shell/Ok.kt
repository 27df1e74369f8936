/*
 * Successful authentication outcome: token, user JSON, optional welcome bonus days.
 */
package app.shell

import org.json.JSONObject

internal data class Ok(
    val token: String,
    val user: JSONObject,
    val welcomeBonusDays: Int?,
) : AuthOutcome()
