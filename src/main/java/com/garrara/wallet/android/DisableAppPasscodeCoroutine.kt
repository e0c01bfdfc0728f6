/*
 * Removes the app passcode after checking the entered one.
 */
package com.garrara.wallet.android

suspend fun MainActivity.disableAppPasscodeCoroutine(passcode: String) {
    // A mismatch throws IllegalArgumentException, so nothing is cleared.
    require(app.appLockManager.verifyPasscode(passcode)) { "App passcode did not match." }
    app.appLockManager.clearPasscode()
}
