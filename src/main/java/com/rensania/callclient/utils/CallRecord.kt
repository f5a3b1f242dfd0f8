/*
 * Parsed response from adding a call record, holding only its identifier.
 */
package com.rensania.callclient.utils

data class CallRecord(val callRecordId:String)
