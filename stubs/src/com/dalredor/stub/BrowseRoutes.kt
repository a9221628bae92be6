// Stand-in API server: the [browse] endpoints.
package com.dalredor.stub

internal fun StubServer.installBrowseRoutes() {
}
