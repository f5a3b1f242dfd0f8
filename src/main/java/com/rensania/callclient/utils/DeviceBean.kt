/*
 * Request body for a call record: a device code plus a visitor id, both nullable.
 */
package com.rensania.callclient.utils

data class DeviceBean(val equipmentCode: String?, val visitorId: String?)
