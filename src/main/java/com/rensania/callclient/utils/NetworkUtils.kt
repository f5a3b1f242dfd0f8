/*
 * Shares one Retrofit instance, built on first use, and turns service interfaces into clients
 * through create. Its OkHttp client logs full bodies, retries failed connections and limits a
 * whole call to 30 seconds.
 */
package com.rensania.callclient.utils

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object NetworkUtils {
    private val okHttpClient = OkHttpClient.Builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * The base URL comes from the callclient.serviceUrl system property when set, and Retrofit
     * rejects a base URL that does not end in a slash.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("callclient.serviceUrl", "https://service.example/"))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .client(okHttpClient)
        .build()

    fun <T> create(serviceClass: Class<T>): T {
        return retrofit.create(serviceClass)
    }

}
