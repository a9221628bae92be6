package com.dalredor.nativescreen.history

private const val PER_PAGE = 20
