// Stand-in API server: the [home] endpoints and the home payload that /bootstrap embeds.
package com.dalredor.stub

import org.json.JSONArray
import org.json.JSONObject

internal fun StubServer.installHomeRoutes() {
}

/** The home payload that /bootstrap embeds: home_widgets built from the catalogue. */
internal fun StubServer.homePayload(): JSONObject = JSONObject().put("home_widgets", JSONArray())
