/*
 * Runs the native entry point main with a command string on a background coroutine. The companion
 * loads the android-test library when the class is first used.
 */
package com.cisco.secureclient.zta

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DatapathClient {
    companion object {
        // Loads the 'android-test' native library.
        init {
            System.loadLibrary("android-test")
        }
    }

    private external fun main(strCmd: String)

    private suspend fun start(strCmd: String) {
       withContext(Dispatchers.Default) {
           main(strCmd)
       }
    }
    fun startWithCoroutine(strCmd: String) {
        // The scope is not kept, so the call returns at once and nothing here holds the launched
        // job.
        val coroutineScope = CoroutineScope(Dispatchers.Default)
        coroutineScope.launch {
            this@DatapathClient.start(strCmd)
        }
    }

}
