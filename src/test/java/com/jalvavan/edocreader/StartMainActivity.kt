/*
 * The start command of the README: launches MainActivity under Robolectric, the app's host here,
 * as Android launches it, with the `.edoc` file named by -Dedoc delivered as an ACTION_VIEW
 * intent when one is given. It writes target/screen.png of the whole window and prints the info
 * text, the page indicator and the last toast. Its name keeps it out of the default test run.
 */
package com.jalvavan.edocreader

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class StartMainActivity {
    @Test
    fun start() {
        val intent = Intent(Intent.ACTION_MAIN)
        System.getProperty("edoc")?.let { intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(it).absoluteFile)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val window = activity.window.decorView
        val screen = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("info: ${activity.infoText.text}\npage: ${activity.pageIndicator.text}\n" +
            "toast: ${ShadowToast.getTextOfLatestToast()}\nscreen: target/screen.png")
    }
}
