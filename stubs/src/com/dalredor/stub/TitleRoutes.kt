// Stand-in API server: the [title] endpoints.
package com.dalredor.stub

internal fun StubServer.installTitleRoutes() {
}
