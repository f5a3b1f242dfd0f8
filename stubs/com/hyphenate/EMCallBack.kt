// Stand-in for the EaseMob (Hyphenate) SDK, which no registry serves with its call API:
// the answer to a sign-in.
package com.hyphenate

interface EMCallBack {
    fun onSuccess()
    fun onProgress(progress: Int, status: String)
    fun onError(code: Int, error: String)
}
