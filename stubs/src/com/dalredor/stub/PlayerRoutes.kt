// Stand-in API server: the [player] endpoints.
package com.dalredor.stub

internal fun StubServer.installPlayerRoutes() {
}
