// Stand-in API server: the [core] endpoints.
package com.dalredor.stub

internal fun StubServer.installCoreRoutes() {
}
