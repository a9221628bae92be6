// Stand-in API server: the [purchase] endpoints.
package com.dalredor.stub

internal fun StubServer.installPurchaseRoutes() {
}
