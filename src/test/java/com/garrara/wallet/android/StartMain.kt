package com.garrara.wallet.android

import android.graphics.Bitmap
import android.graphics.Canvas
import com.garrara.wallet.core.WalletScreenId
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start example, run by the README's start command (`mvn -B test -Dtest=StartMain`): launches
 * MainActivity in Robolectric with the node and web stand-ins, waits for HOME, creates a wallet and
 * mines to it, prints the texts on screen and saves target/screen.png, then stops the node.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartMain {
    @Test
    fun start() {
        val app = Host.prepare()
        Host.Web.start()
        try {
            // Creates the wallet through HOME and mines its first spendable reward, so balances show.
            val activity = Host.launchWithWallet()
            Host.mine(app, activity.uiState.lastReceiveAddress)
            Host.waitUntil("the balance") { activity.uiState.spendableHobc > 0.0 && activity.screen == WalletScreenId.HOME }
            println("---- ${activity.screen} ----")
            Host.texts(activity).filter { it.isNotBlank() }.forEach(::println)
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(Host.projectDir, "target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Saved target/screen.png")
        } finally {
            Host.stopNode(app)
        }
    }
}
