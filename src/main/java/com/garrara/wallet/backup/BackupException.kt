package com.garrara.wallet.backup

/**
 * A backup or restore that did not complete; the message is shown to the user.
 */
class BackupException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
