/*
 * Callbacks through which a host receives status changes, errors, dispose payloads and
 * offline-sync data.
 */
package com.selrezo.convozen_voicesdk

interface ConvozenListener {
    fun onStatusChange(status: String)
    fun onError(message: String)
    fun onDispose(payload: Map<String, Any?>)
    fun onOfflineSync(data: Map<String, Any?>)
}
