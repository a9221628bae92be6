// Stand-in API server: the [media] endpoints.
package com.dalredor.stub

internal fun StubServer.installMediaRoutes() {
}
