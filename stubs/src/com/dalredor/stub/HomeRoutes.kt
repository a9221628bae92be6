// Stand-in API server: the [home] endpoints.
package com.dalredor.stub

internal fun StubServer.installHomeRoutes() {
}
