/*
 * Retrofit contract that posts a DeviceBean as JSON and emits the parsed CallRecord once.
 */
package com.rensania.callclient.utils

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.POST

interface ServiceApi {

    @POST("api/wx/popularScienceScreen/addCallRecords")
    fun addCallRecord(@Body deviceBean: DeviceBean): Observable<CallRecord>
}
