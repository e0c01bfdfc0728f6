/*
 * Lists wallet failures, each bound to its user-facing text, which WalletException takes as its
 * default message.
 */
package com.garrara.wallet.core

enum class WalletErrorCode(val message: String) {
    AuthCodeRequired("Enter the current 6-digit authenticator code to continue."),
    ChainHeightInvalid("explorer.example did not return a valid chain height."),
    UpdateManifestInvalid("Update manifest is missing version or installer URL."),
    UpdateChecksumMismatch("Downloaded installer checksum did not match the update manifest."),
    /**
     * The {start} and {end} markers stay literal here; this enum substitutes nothing, so the text
     * shows them unless a caller replaces them.
     */
    RpcPortUnavailable("No private local RPC port available from {start} to {end}."),
    RpcCookieNotReady("Local RPC cookie is not ready yet."),
    /**
     * This is a longer variant of RpcCookieNotReady, and choosing between the two changes only the
     * wording.
     */
    RpcCookieNotReadyLong("Local node RPC cookie is not ready yet. The node may still be starting."),
    NodeStillStopping("The local node is still stopping. Try Start again in a few seconds."),
    /**
     * The {path} marker is likewise left unreplaced by this enum.
     */
    NodeBinaryMissing("Bundled HOBC node not found: {path}"),
    WalletRequired("Create or restore an encrypted HobbyHash wallet before using Receive, Send, or Backup."),
    /**
     * The 10-character minimum exists only in this text; nothing here checks a password's length,
     * and the same holds for NewPasswordTooShort.
     */
    PasswordTooShort("Choose a wallet password with at least 10 characters."),
    WalletExists("A HobbyHash wallet already exists and is loaded."),
    RenameMissingAddress("Select a receive address to rename."),
    CurrentPasswordRequired("Enter your current wallet password."),
    NewPasswordTooShort("New wallet password must be at least 10 characters."),
    NewPasswordSame("Choose a different new wallet password."),
    AuthSetupFirst("Start authenticator setup first."),
    AuthCodeInvalid("That authenticator code did not match. Check the manual secret and try again."),
    AuthAlreadyEnabled("Authenticator protection is already on. Disable it before setting it up again."),
    RestoreWalletExists("A HobbyHash wallet already exists. Save a backup from the Backup page before replacing wallet data manually."),
    /**
     * Wallet-loading variant of SyncTimeout below, differing only in mentioning the wallet.
     */
    SyncTimeoutWallet("The local node did not finish syncing and loading the wallet in time. Leave the app open and use Refresh Status after the node catches up."),
    SyncTimeout("The local node did not finish syncing in time. Leave the app open and use Refresh Status after it catches up."),
    NodeStopped("Wallet/node stopped."),
    /**
     * Shorter than NodeStillStopping, without the retry hint.
     */
    NodeStillStoppingMessage("The local node is still stopping."),
    NodeStopAdoptedFailed("Could not stop the already-running local node. Close that node separately if it stays running."),
}
