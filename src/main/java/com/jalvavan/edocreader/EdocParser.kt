/*
 * Reads an EDOC file held entirely in memory. The file starts with a 12-byte header: the magic,
 * then a little-endian version and segment count. A table of 16-byte entries follows, each holding
 * a 64-bit offset and length of a payload. Each payload becomes one Shape, in table order, tagged
 * with its table index. Any bounds or format failure aborts the whole parse with an EdocException
 * carrying a numeric code. parseUri reads a content URI fully into a byte array, then hands it to
 * parse.
 */
package com.jalvavan.edocreader

import android.content.Context
import android.net.Uri

/** EDOC 格式解析：全程内存。 */
object EdocParser {
    const val MAGIC = "EDOC"
    const val VERSION = 1

    /**
     * type is 1..4; p always holds six signed bytes (-128..127); text is set only for type 4 with
     * a payload longer than 16 bytes.
     */
    data class Shape(val type: Int, val p: IntArray, val segIndex: Int, val text: String? = null)

    @Throws(EdocException::class)
    fun parse(bytes: ByteArray): List<Shape> {
        if (bytes.size < 12) throw EdocException(1, "文件过短或损坏 (code 1)")
        if (String(bytes, 0, 4, Charsets.UTF_8) != MAGIC) throw EdocException(2, "坏魔数, 非 EDOC 文件 (code 2)")
        val ver = readLeInt(bytes, 4)
        if (ver != VERSION) throw EdocException(3, "不支持的版本 $ver (code 3)")
        val segCount = readLeInt(bytes, 8)
        /**
         * The Long product keeps a huge segCount from overflowing Int; for example, segCount 2
         * needs at least 12 + 32 = 44 bytes.
         */
        if (segCount < 0 || 12 + segCount * 16L > bytes.size) throw EdocException(4, "段表越界 (code 4)")

        val shapes = ArrayList<Shape>(segCount)
        for (i in 0 until segCount) {
            val off = readLeLong(bytes, 12 + i * 16)
            val len = readLeLong(bytes, 12 + i * 16 + 8)
            // 以减法比较，避免 off + len 溢出
            if (off < 0 || len < 16 || off > bytes.size - len) throw EdocException(4, "段负载越界 (code 4)")
            val type = bytes[off.toInt()].toInt() and 0xFF
            if (type !in 1..4) throw EdocException(4, "未知形状类型 $type (code 4)")
            // Bytes are read signed, so 0xFF becomes -1; offsets off+1..off+6 always fall inside
            // the 16-byte minimum payload.
            val p = IntArray(6) { bytes[off.toInt() + 1 + it].toInt() }
            val text = if (type == 4 && len > 16) {
                // Text is every byte after the first 16; off.toInt() is exact because the bounds
                // check limits off to below bytes.size.
                String(bytes, off.toInt() + 16, (len - 16).toInt(), Charsets.UTF_8)
            } else null
            shapes.add(Shape(type, p, i, text))
        }
        return shapes
    }

    /** 入口：content:// URI → parse；无法读取时抛 code 1。 */
    @Throws(EdocException::class)
    fun parseUri(ctx: Context, uri: Uri): List<Shape> {
        val bytes = try {
            ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: Exception) {
            null
        } ?: throw EdocException(1, "无法打开文件 (code 1)")
        return try {
            parse(bytes)
        } catch (e: EdocException) {
            throw e
        } catch (e: Exception) {
            // 非 EdocException 的异常统一按无法打开处理
            throw EdocException(1, "无法打开文件 (code 1)")
        }
    }

    class EdocException(val code: Int, message: String) : Exception(message)

    private fun readLeInt(b: ByteArray, i: Int): Int =
        (b[i].toInt() and 0xFF) or
            ((b[i + 1].toInt() and 0xFF) shl 8) or
            ((b[i + 2].toInt() and 0xFF) shl 16) or
            ((b[i + 3].toInt() and 0xFF) shl 24)

    /**
     * Accumulates from the highest byte down, so b[i] ends up in the lowest 8 bits; bytes 01 00 00
     * 00 00 00 00 00 give 1.
     */
    private fun readLeLong(b: ByteArray, i: Int): Long {
        var v = 0L
        for (k in 7 downTo 0) v = (v shl 8) or (b[i + k].toLong() and 0xFF)
        return v
    }
}
