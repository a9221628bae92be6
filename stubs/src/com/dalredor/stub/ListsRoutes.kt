// Stand-in API server: the [lists] endpoints.
package com.dalredor.stub

internal fun StubServer.installListsRoutes() {
}
