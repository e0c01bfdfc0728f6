/*
 * Tests HobbyHashWalletRepository's wallet and authenticator rules with in-memory settings, a
 * scripted node and a TOTP manager whose clock is fixed, so every error case runs without a device
 * or a live node. Failures are read back as WalletErrorCode values through the code helper.
 */
package com.garrara.wallet.core

import com.garrara.wallet.rpc.HobbyHashRpcGateway
import com.garrara.wallet.rpc.ScriptedRpc
import com.garrara.wallet.securestorage.AndroidTotpManager
import com.garrara.wallet.securestorage.SecureSettings
import com.garrara.wallet.securestorage.SecureWalletLocalStorage
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * A plain map behind the SecureSettings interface, holding values unsealed for the life of one
 * test instance.
 */
class MemorySettings : SecureSettings {
    val values = mutableMapOf<String, String>()
    override suspend fun getString(key: String): String? = values[key]
    override suspend fun putString(key: String, value: String) { values[key] = value }
    override suspend fun remove(key: String) { values.remove(key) }
}

class HobbyHashWalletRepositoryTest {
    /**
     * The same Base32 secret as AndroidTotpManagerTest's RFC seed, so 287082 is its code at the
     * fixed clock.
     */
    private val secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
    /**
     * Only these three methods answer; any other call fails with Method not found, and calls lists
     * every method tried.
     */
    private val rpc = ScriptedRpc(
        mapOf(
            "listwallets" to { JSONArray() },
            "walletpassphrase" to { null },
            "sendtoaddress" to { "txid1" },
        ),
    )
    private val storage = SecureWalletLocalStorage(MemorySettings())
    /** 59 s into the epoch, where RFC 6238's vector gives 287082. */
    private val repository = HobbyHashWalletRepository(HobbyHashRpcGateway(rpc), storage, AndroidTotpManager(clock = { 59_000L }))

    /**
     * Gives null when the block succeeds and the error code when it throws; a failure that is not
     * a WalletException ends the test with a ClassCastException.
     */
    private fun code(block: suspend () -> Unit): WalletErrorCode? =
        runCatching { runBlocking { block() } }.exceptionOrNull()?.let { (it as WalletException).code }

    @Test
    fun walletActionsNeedAConfiguredWallet() {
        assertEquals(WalletErrorCode.WalletRequired, code { repository.createReceiveAddress("Savings") })
        assertEquals(WalletErrorCode.WalletRequired, code { repository.send("hobc1q", 1.0, "password12", null) })
        assertFalse(runBlocking { repository.securityStatus() }.walletConfigured)
    }

    @Test
    fun anAuthenticatorCodeGuardsSendBeforeTheWalletUnlocks() = runBlocking {
        storage.putWalletState(WalletState(walletCreated = true))
        storage.setTotpSecret(secret)
        // A missing code and a wrong one give the same AuthCodeRequired, and the node is never
        // asked to unlock, so the code is checked first.
        assertEquals(WalletErrorCode.AuthCodeRequired, code { repository.send("hobc1q", 1.0, "password12", null) })
        assertEquals(WalletErrorCode.AuthCodeRequired, code { repository.send("hobc1q", 1.0, "password12", "123456") })
        assertFalse("walletpassphrase" in rpc.calls)
        // The padded address is still accepted, and the scripted sendtoaddress supplies txid1.
        assertEquals("txid1", repository.send(" hobc1q ", 1.0, "password12", "287082").txid)
        assertTrue(repository.securityStatus().totpEnabled)
    }

    @Test
    fun aWrongCodeKeepsThePendingSecretForARetry() = runBlocking {
        assertEquals(WalletErrorCode.AuthSetupFirst, code { repository.enableTotp("287082") })
        storage.setPendingTotpSecret(secret)
        // A wrong code leaves the pending secret in place; the right one then moves it to the
        // active slot and clears the pending one.
        assertEquals(WalletErrorCode.AuthCodeInvalid, code { repository.enableTotp("111111") })
        assertEquals(secret, storage.getPendingTotpSecret())
        repository.enableTotp("287082")
        assertEquals(secret, storage.getTotpSecret())
        assertEquals(null, storage.getPendingTotpSecret())
        // Once on, a setup for another secret cannot replace it, even with that secret's own code.
        storage.setPendingTotpSecret("JBMRJ6EKCWZR0FQOGWITP2VPTILP1DCI")
        assertEquals(WalletErrorCode.AuthAlreadyEnabled, code { repository.enableTotp("503347") })
        assertEquals(secret, storage.getTotpSecret())
    }

    @Test
    fun disablingWithoutASecretPassesAnyCode() = runBlocking {
        storage.setPendingTotpSecret(secret)
        // With no active secret, any text is taken as the code.
        repository.disableTotp("not a code")
        // clearTotp still ran, and took the pending secret with it.
        assertEquals(null, storage.getPendingTotpSecret())
    }
}
