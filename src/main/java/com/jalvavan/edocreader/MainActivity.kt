/*
 * Shows `.edoc` documents parsed by `EdocParser` in an `EdocView`, one page at a time, and
 * horizontal flings move between pages. A document can arrive in four ways: an `ACTION_VIEW`
 * intent at launch, the `OPEN_DOCUMENT` picker with `GET_CONTENT` as a fallback, a dialog listing
 * `.edoc` files found in the public Downloads folder, or the bundled `showcase.edoc` asset when
 * nothing else has loaded. Each route replaces the shared `pages` list, resets `page` and calls
 * `showPage`. Picker results come back through `onActivityResult`, told apart by request codes
 * 4701 and 4702. The Downloads scan may first wait on the runtime permission callback under code
 * 4703.
 */
package com.jalvavan.edocreader

import android.content.ContentUris
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File

/** 阅读器:渲染 .edoc,左右滑翻页。 */
// 打开文档走双通道:先 OPEN_DOCUMENT(SAF,定位Downloads);若启动失败
// 自动切 GET_CONTENT(*/*)。两条通道拿到的 Uri 都交同一 EdocParser。
class MainActivity : AppCompatActivity() {

    private lateinit var edocView: EdocView
    private lateinit var pageIndicator: TextView
    /**
     * Holds the parsed document, where each `Shape` is one page handed to `EdocView`. It starts
     * empty so that `onCreate` loads the bundled sample only when no external document was
     * rendered first.
     */
    private var pages: List<EdocParser.Shape> = emptyList()
    /**
     * Zero-based index into `pages`, set back to 0 whenever a new document loads.
     */
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 编程布局(免手写 xml)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        // 顶栏:文件信息 + 扫描下载(免选择器) + 打开
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.rgb(24, 26, 38))
        }
        infoText = TextView(this).apply {
            text = "assets/showcase.edoc"
            setTextColor(Color.LTGRAY)
            textSize = 12f
            setPadding(24, 20, 24, 20)
            // Width 0 with weight 1 gives the info text all the bar width the two buttons leave
            // over.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        // 免选择器路径:直接列 Download 目录的 .edoc 一键打开
        val btnScan = Button(this).apply { text = "扫描下载" }
        val btnOpen = Button(this).apply { text = "打开" }
        bar.addView(infoText)
        bar.addView(btnScan)
        bar.addView(btnOpen)
        root.addView(bar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // 静态使用提示
        val hint = TextView(this).apply {
            text = "v1.2: 打开=SAF选择器(定位Downloads, 无SAF自动切备用通道) · 扫描下载=免选择器直列Download目录的.edoc · 文件管理器/浏览器点开.edoc亦可唤起"
            setTextColor(Color.rgb(140, 145, 160))
            textSize = 11f
            setPadding(24, 6, 24, 10)
        }
        root.addView(hint, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        // 页面区:FrameLayout = EdocView(图形) + 页码(文字层)
        val pageArea = FrameLayout(this)
        edocView = EdocView(this)
        pageIndicator = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 16f
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            setPadding(0, 0, 0, 48)
        }
        pageArea.addView(edocView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // The indicator covers the same frame on top of `EdocView`, and its gravity and 48px
        // bottom padding place the text at the bottom centre.
        pageArea.addView(pageIndicator, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Height 0 with weight 1 gives the page area all the vertical space below the bar and the
        // hint.
        root.addView(pageArea, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(root)

        // 打开文档(双通道:SAF → 启动失败则用 GET_CONTENT)
        btnOpen.setOnClickListener { openDualChannel() }
        // 扫描下载(免选择器)
        btnScan.setOnClickListener { ensurePermThenScan() }

        // 滑动翻页(单指横向 fling)
        val gd = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Only velocity is compared: a fling faster sideways than vertically turns the page,
            // with leftward (negative `vx`) going forward and rightward going back, while mostly
            // vertical flings are left unconsumed.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                if (Math.abs(vx) > Math.abs(vy)) {
                    if (vx < 0) nextPage() else prevPage(); return true
                }
                return false
            }
        })
        // Every touch goes to the gesture detector, `performClick` is called for each event, and
        // the listener always returns true, so the view's own touch handling never receives the
        // events.
        edocView.setOnTouchListener { v, ev -> gd.onTouchEvent(ev); v.performClick(); true }

        // 外部 Intent 直链则解析外部文件
        intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data
            ?.let { renderFromUri(it, "外部打开") }

        // A corrupt bundled asset raises `EdocException` and leaves `pages` empty, which
        // `showPage` then displays as 0/0.
        if (pages.isEmpty()) {
            pages = try {
                EdocParser.parse(assets.open("showcase.edoc").use { it.readBytes() })
            } catch (e: EdocParser.EdocException) {
                Toast.makeText(this, "内置示例损坏: ${e.message}", Toast.LENGTH_LONG).show()
                emptyList()
            }
        }
        showPage()
    }

    // 双通道开文档:优先 SAF(OPEN_DOCUMENT,定位到公共Downloads目录);
    // 若启动 SAF 抛异常则自动切 GET_CONTENT(*/*) 再开。
    // 两条都失败才弹 toast。
    private fun openDualChannel() {
        // Only the launch is guarded: an exception from starting `OPEN_DOCUMENT` switches to
        // `launchGetContent`, but a user cancelling the picker raises nothing and brings up no
        // second picker.
        try {
            val pick = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
                // 定位到公共 Downloads,省用户点侧栏
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialDownloadsUri())
            }
            startActivityForResult(pick, 4701)
        } catch (e: Exception) {
            // SAF 后备:GET_CONTENT
            launchGetContent()
        }
    }

    private fun launchGetContent() {
        try {
            val pick = Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE); type = "*/*"
            }
            // Request code 4702 lets `onActivityResult` label the result as coming from the
            // fallback channel.
            startActivityForResult(pick, 4702)
        } catch (e: Exception) {
            Toast.makeText(this, "无可用文件选择器: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing `Intent` or data Uri, as when the picker is cancelled, ends handling here;
        // after that only an OK result under one of the two picker codes is rendered.
        val uri = data?.data ?: return
        when {
            requestCode == 4701 && resultCode == RESULT_OK -> renderFromUri(uri, "本地文件")
            requestCode == 4702 && resultCode == RESULT_OK -> renderFromUri(uri, "本地文件(备用通道)")
        }
    }

    /**
     * State is assigned only after `parseUri` returns, so a file that fails with `EdocException`
     * keeps the previous pages and index and only shows a toast; `tag` prefixes the info text, for
     * example "本地文件" followed by the Uri's last path segment.
     */
    private fun renderFromUri(uri: Uri, tag: String) {
        try {
            pages = EdocParser.parseUri(this, uri)
            page = 0
            infoText.text = "$tag ${uri.lastPathSegment}"
            showPage()
            Toast.makeText(this, "已加载 ${pages.size} 页", Toast.LENGTH_SHORT).show()
        } catch (e: EdocParser.EdocException) {
            Toast.makeText(this, "校验失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    // ── 免选择器直开 Download .edoc(权限→扫描→列表一点即开) ──
    private fun ensurePermThenScan() {
        val perm = android.Manifest.permission.READ_EXTERNAL_STORAGE
        // If the permission is already granted the scan runs at once; otherwise it waits for the
        // permission callback.
        if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
            scanDownloads()
        } else {
            // 弹 Android 运行时权限框,结果在 onRequestPermissionsResult 中处理
            ActivityCompat.requestPermissions(this, arrayOf(perm), 4703)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 4703) scanDownloads()
    }

    private fun scanDownloads() {
        // Keyed by display name in insertion order: a repeated name in the MediaStore pass keeps
        // the last row's Uri, and the file pass skips names already present. For example, `a.edoc`
        // in MediaStore plus `a.edoc` and `b.edoc` on disk lists the MediaStore `a.edoc` first,
        // then `b.edoc` as a file Uri.
        val found = LinkedHashMap<String, Uri>()
        // 1) MediaStore.Downloads:表里登记的 .edoc
        try {
            val coll = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            contentResolver.query(
                coll,
                arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME),
                "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?",
                arrayOf("%.edoc"), null
            )?.use { c ->
                val idIdx = c.getColumnIndexOrThrow(MediaStore.Downloads._ID)
                val nmIdx = c.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                while (c.moveToNext()) {
                    // Rows without a display name are skipped.
                    val name = c.getString(nmIdx) ?: continue
                    found[name] = ContentUris.withAppendedId(coll, c.getLong(idIdx))
                }
            }
        } catch (e: Exception) { /* MediaStore 查询失败不致命 */ }
        // 2) File list:直接列 Downloads/*.edoc,补上 MediaStore 未登记的同名外文件
        try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // A null result from `listFiles` means no entries are added, and the suffix test
            // ignores case, so `X.EDOC` also matches.
            dir.listFiles()?.filter { it.isFile && it.name.endsWith(".edoc", ignoreCase = true) }
                ?.forEach { f -> if (!found.containsKey(f.name)) found[f.name] = Uri.fromFile(f) }
        } catch (e: Exception) { /* 目录不可访问则跳过 */ }

        if (found.isEmpty()) {
            Toast.makeText(this, "Download 目录未发现 .edoc(可先在浏览器下载一个)", Toast.LENGTH_LONG).show()
            return
        }
        // The key array fixes the dialog order, and the tapped index maps back to the same name,
        // which finds its Uri and also serves as the info-text tag.
        val names = found.keys.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Download 目录 (${names.size} 个 .edoc)")
            .setItems(names) { _, which -> found[names[which]]?.let { renderFromUri(it, names[which]) } }
            .setNegativeButton("取消", null)
            .show()
    }

    // 公共 Downloads 的 DocumentUri(用于 EXTRA_INITIAL_URI);解不出返回 null
    // 解析: 从私有文件目录上溯四级到主存储根目录,去掉 /storage/emulated/0/ 前缀作为 primary 卷路径
    private fun initialDownloadsUri(): Uri? = try {
        // Four `parentFile` steps climb from the first app-specific files directory. For a path
        // like `/storage/emulated/0/Android/data/<pkg>/files` this reaches `/storage/emulated/0`,
        // giving `/storage/emulated/0/Download`, and removing the prefix leaves `Download`.
        val downloads = File(getExternalFilesDirs(null).firstOrNull()?.parentFile?.parentFile
                ?.parentFile?.parentFile, Environment.DIRECTORY_DOWNLOADS)
            .absolutePath.removePrefix("/storage/emulated/0/")
        // With the example path the id becomes `primary:Download`, the volume name joined to the
        // remaining path.
        val docId = "primary:" + downloads
        DocumentsContract.buildDocumentUriUsingTree(
            DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", docId), docId)
    } catch (e: Exception) { null }

    /**
     * The bounds leave `page` unchanged at either end and on an empty list (where size minus one
     * is -1), so flings past the ends do nothing.
     */
    private fun nextPage() { if (page < pages.size - 1) { page++; showPage() } }
    private fun prevPage() { if (page > 0) { page--; showPage() } }

    private fun showPage() {
        // `getOrNull` passes null to `EdocView` when there are no pages, and the indicator counts
        // from one, so index 0 of 5 shows as "1 / 5".
        edocView.setPage(pages.getOrNull(page))
        pageIndicator.text = if (pages.isEmpty()) "0/0" else "${page + 1} / ${pages.size}"
    }

    /**
     * Declared last but assigned near the start of `onCreate`, before any listener or
     * `renderFromUri` call can read it.
     */
    private lateinit var infoText: TextView
}
