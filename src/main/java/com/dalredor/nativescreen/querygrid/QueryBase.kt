package com.dalredor.nativescreen.querygrid

/**
 * The fixed /query parameters of a seed. Values are a String, a List<String> (for example meta_key
 * and meta_value), a JSON number or boolean, or null; QueryGridScreenView sends lists as key[i].
 */
data class QueryBase(val params: Map<String, Any?>)
