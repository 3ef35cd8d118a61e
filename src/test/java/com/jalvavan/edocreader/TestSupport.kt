/*
 * Test helpers: the views that MainActivity builds in code, found by their place in its layout,
 * and EDOC files made in the layout that EdocParser.kt describes.
 */
package com.jalvavan.edocreader

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.nio.ByteBuffer
import java.nio.ByteOrder

private val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
private val MainActivity.bar get() = root.getChildAt(0) as ViewGroup
private val MainActivity.pageArea get() = root.getChildAt(2) as ViewGroup
val MainActivity.infoText get() = bar.getChildAt(0) as TextView
val MainActivity.scanButton get() = bar.getChildAt(1) as Button
val MainActivity.openButton get() = bar.getChildAt(2) as Button
val MainActivity.edocView get() = pageArea.getChildAt(0) as EdocView
val MainActivity.pageIndicator get() = pageArea.getChildAt(1) as TextView

/** A 16-byte payload of the given type and points, followed by the UTF-8 bytes of `text`. */
fun shape(type: Int, vararg p: Int, text: String = "") =
    ByteArray(16).also { b -> b[0] = type.toByte(); p.forEachIndexed { i, v -> b[1 + i] = v.toByte() } } +
        text.toByteArray()

/** An EDOC file: header, then a table entry for each payload, then the payloads in order. */
fun edoc(vararg payloads: ByteArray): ByteArray {
    val b = ByteBuffer.allocate(12 + 16 * payloads.size + payloads.sumOf { it.size }).order(ByteOrder.LITTLE_ENDIAN)
    b.put(EdocParser.MAGIC.toByteArray()).putInt(EdocParser.VERSION).putInt(payloads.size)
    var off = 12L + 16 * payloads.size
    payloads.forEach { b.putLong(off).putLong(it.size.toLong()); off += it.size }
    payloads.forEach { b.put(it) }
    return b.array()
}
