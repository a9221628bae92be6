// Stand-in API server: the [account] endpoints.
package com.dalredor.stub

internal fun StubServer.installAccountRoutes() {
}
