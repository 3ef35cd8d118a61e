/*
 * One test for each job of the app, driving MainActivity as Android and a user do: launched with
 * the intent that Android sends, real clicks and flings, picker and permission results handed back.
 */
package com.jalvavan.edocreader

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.provider.DocumentsContract
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Native graphics mode makes view.draw fill a real bitmap, so pixel colours can be checked. The
 * qualifiers fix a 360×780 dp screen at xxhdpi, which is 1080×2340 px.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
class MainActivityTest {
    /**
     * Each test gets a fresh folder, and the EDOC files handed to the activity as file URIs are
     * written there.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * This is the colour expected wherever a page has no shape, for example at the corner grid
     * point (1, 1).
     */
    private val background = Color.rgb(16, 18, 26)

    /**
     * setup() drives the activity through create, start and resume, so its intent has been handled
     * and its views laid out before any assertion runs.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun file(dir: File, name: String, bytes: ByteArray) = File(dir.apply { mkdirs() }, name).apply { writeBytes(bytes) }

    /**
     * Shows the info text and the page indicator joined by " | ", for example
     * "assets/showcase.edoc | 1 / 4", so one assertion covers both.
     */
    private val MainActivity.shown get() = "${infoText.text} | ${pageIndicator.text}"

    private fun fling(view: View, dx: Float, dy: Float) {
        val x = view.width / 2f
        val y = view.height / 2f
        val t = SystemClock.uptimeMillis()
        // Down, move and up are sent 20 ms apart, and each step moves half of dx and dy. With dx =
        // -400 the finger ends 400 px left of the centre in 40 ms, which is a fast leftward fling.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, action, x + dx * i / 2, y + dy * i / 2, 0))
        }
    }

    /** The colour drawn at grid point (x, y) of the 64×64 grid, scaled into the centred square. */
    private fun colourAt(view: View): (Float, Float) -> Int {
        // The view is drawn once, and the returned function reads that snapshot, so it has to be
        // rebuilt after every page turn.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The 64-unit grid fills the shorter side, and the offsets centre it on the longer one.
        // For a 1080×1600 view, each unit is 16.875 px and the square starts 260 px down.
        val scale = minOf(view.width, view.height) / 64f
        return { x, y -> bitmap.getPixel((x * scale + (view.width - 64 * scale) / 2).toInt(), (y * scale + (view.height - 64 * scale) / 2).toInt()) }
    }

    /**
     * Red, green and blue must each be within 12 of the expected value, and alpha is ignored, so
     * anti-aliasing and rounding do not fail the check.
     */
    private fun assertColour(expected: Int, actual: Int) = assertTrue(
        "expected ${Integer.toHexString(expected)}, drawn ${Integer.toHexString(actual)}",
        listOf(16, 8, 0).all { Math.abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= 12 })

    @Test
    fun startShowsTheBundledSample() {
        val activity = launch()
        assertEquals("assets/showcase.edoc | 1 / 4", activity.shown)
        val at = colourAt(activity.edocView)
        // The first page of the bundled four-page sample is white at the grid centre.
        assertColour(Color.WHITE, at(32f, 32f))
    }

    @Test
    fun horizontalFlingsTurnPagesUpToTheEnds() {
        val activity = launch()
        fun flung(dx: Float, dy: Float): String { fling(activity.edocView, dx, dy); return activity.pageIndicator.text.toString() }
        // A rightward fling on the first page leaves it there.
        assertEquals("1 / 4", flung(400f, 0f))
        assertEquals("2 / 4", flung(-400f, 0f))
        // This fling moves mostly downwards, so the page does not change.
        assertEquals("2 / 4", flung(-100f, 400f))
        assertEquals("1 / 4", flung(400f, 0f))
        // The fourth leftward fling finds the last page already shown and stays on "4 / 4".
        assertEquals(listOf("2 / 4", "3 / 4", "4 / 4", "4 / 4"), List(4) { flung(-400f, 0f) })
    }

    @Test
    fun drawsTheFourShapesOnTheScaledGrid() {
        // There is one page per shape type, in order 1 to 4, and each block below turns to the
        // next page before probing it.
        val doc = file(tmp.root, "shapes.edoc", edoc(shape(1, 4, 10, 60, 10), shape(2, 4, 60, 32, 4, 60, 60),
            shape(3, 10, 20, 30, 8), shape(4, 8, 30, 20, text = "EDOC")))
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(doc)))
        val view = activity.edocView
        var at = colourAt(view)
        assertColour(background, at(1f, 1f))
        assertColour(Color.WHITE, at(32f, 10f))
        assertColour(background, at(32f, 13f))
        // The snapshot is retaken after each fling, because the old bitmap still holds the
        // previous page.
        fling(view, -400f, 0f)
        at = colourAt(view)
        assertColour(Color.rgb(90, 220, 160), at(32f, 32f))
        assertColour(background, at(32f, 12f))
        fling(view, -400f, 0f)
        at = colourAt(view)
        // One point inside the third shape and two just beyond it, four units to the right and two
        // units down.
        assertColour(Color.rgb(98, 145, 206), at(38f, 27f))
        assertColour(background, at(42f, 27f))
        assertColour(background, at(38f, 29f))
        fling(view, -400f, 0f)
        at = colourAt(view)
        // Text 20 units high with its top at row 30: glyphs reach down to the baseline near row 46.
        val glyphs = { y0: Int, y1: Int -> (16..56).any { x -> (y0 * 2..y1 * 2).any { y -> Color.red(at(x / 2f, y / 2f)) > 200 } } }
        assertTrue(glyphs(42, 46))
        // No glyph pixels may appear above the text's top row or well below its baseline.
        assertTrue(!glyphs(0, 29) && !glyphs(52, 63))
    }

    @Test
    fun opensAnEdocFileSentByAnotherApp() {
        val uri = Uri.fromFile(file(tmp.root, "two.edoc", edoc(shape(1), shape(3))))
        val activity = launch(Intent(Intent.ACTION_VIEW, uri))
        assertEquals("外部打开 two.edoc | 1 / 2", activity.shown)
        assertEquals("已加载 2 页", ShadowToast.getTextOfLatestToast())
        // resolveActivity consults the declared intent filters. A file URI and a content URI, both
        // with a generic binary type, must each reach MainActivity.
        for (offered in listOf(uri, Uri.parse("content://downloads/files/two.edoc"))) {
            val view = Intent(Intent.ACTION_VIEW).setDataAndType(offered, "application/octet-stream")
            assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
        }
    }

    @Test
    fun openPicksADocumentStartingAtDownloads() {
        val activity = launch()
        activity.openButton.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        // Request codes 4701, 4702 and 4703 tell apart the document picker, the GET_CONTENT
        // fallback and the storage permission.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT to 4701, pick.intent.action to pick.requestCode)
        val initial = pick.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)!!
        assertEquals("com.android.externalstorage.documents", initial.authority)
        // The picker is asked to open at the external-storage Download folder.
        assertTrue(DocumentsContract.getDocumentId(initial).endsWith("Download"))
        // A cancelled pick leaves the sample and its page unchanged.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertEquals("assets/showcase.edoc | 1 / 4", activity.shown)
        val doc = Uri.fromFile(file(tmp.root, "picked.edoc", edoc(shape(3), shape(1), shape(2))))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(doc))
        assertEquals("本地文件 picked.edoc | 1 / 3", activity.shown)
    }

    @Test
    fun openFallsBackToGetContentThenToAToast() {
        val activity = launch()
        // With activity checking on, starting an intent that nothing handles fails. Since no
        // picker is registered yet, the first click can only end in the toast.
        shadowOf(activity.application).checkActivities(true)
        activity.openButton.performClick()
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("无可用文件选择器"))
        val getContent = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        // Registering a GET_CONTENT handler lets the second click start the fallback picker.
        shadowOf(activity.packageManager).addResolveInfoForIntent(getContent,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "files"; name = "Picker" } })
        activity.openButton.performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to 4702, pick.intent.action to pick.requestCode)
        val doc = Uri.fromFile(file(tmp.root, "picked.edoc", edoc(shape(3))))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(doc))
        // The info prefix differs from the one in the ACTION_OPEN_DOCUMENT test, so the fallback
        // path is visible.
        assertEquals("本地文件(备用通道) picked.edoc | 1 / 1", activity.shown)
    }

    @Test
    fun scanListsTheEdocFilesOfDownloadsAfterThePermission() {
        // Robolectric backs the public Downloads directory with a test directory, which is emptied
        // again near the end of this test.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        file(downloads, "a.edoc", edoc(shape(1)))
        file(downloads, "B.EDOC", edoc(shape(1), shape(2)))
        // The .txt file holds valid EDOC bytes, so only its name can exclude it, while "B.EDOC"
        // shows that the extension match ignores case.
        file(downloads, "note.txt", edoc(shape(1)))
        val activity = launch()
        activity.scanButton.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(4703 to listOf(Manifest.permission.READ_EXTERNAL_STORAGE), asked.requestCode to asked.requestedPermissions.toList())
        // No file list is shown until the permission result arrives.
        assertNull(ShadowDialog.getLatestDialog())
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // The permission is granted first, then the result is delivered the way Android would
        // deliver it after the user allows access.
        activity.onRequestPermissionsResult(4703, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val names = List(list.adapter.count) { list.adapter.getItem(it).toString() }
        // The names are sorted before comparing, because the dialog's order is not asserted.
        assertEquals(listOf("B.EDOC", "a.edoc"), names.sorted())
        list.performItemClick(null, names.indexOf("B.EDOC"), 0)
        assertEquals("B.EDOC B.EDOC | 1 / 2", activity.shown)
        // Once Downloads is emptied, the same button must report that nothing was found.
        downloads.listFiles()!!.forEach { it.delete() }
        activity.scanButton.performClick()
        assertEquals("Download 目录未发现 .edoc(可先在浏览器下载一个)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aRefusedFileShowsTheCauseAndKeepsThePagesShown() {
        // A file that does not exist is refused with code 1, and the bundled sample stays on
        // screen.
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(tmp.root, "missing.edoc"))))
        assertEquals("校验失败: 无法打开文件 (code 1)", ShadowToast.getTextOfLatestToast())
        assertEquals("assets/showcase.edoc | 1 / 4", activity.shown)
        // Turning to page 2 first shows that a refused file also keeps the current page number.
        fling(activity.edocView, -400f, 0f)
        activity.openButton.performClick()
        val bad = Uri.fromFile(file(tmp.root, "bad.edoc", edoc(shape(9))))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(bad))
        // Shape type 9 is unknown, so the file is refused with code 4.
        assertEquals("校验失败: 未知形状类型 9 (code 4)", ShadowToast.getTextOfLatestToast())
        assertEquals("assets/showcase.edoc | 2 / 4", activity.shown)
    }
}
