/*
 * Parcelable carrier of the video-call target and the name recorded for it.
 */
package com.rensania.callclient.utils

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class CallEvent(val userName: String, val answerName: String) : Parcelable
