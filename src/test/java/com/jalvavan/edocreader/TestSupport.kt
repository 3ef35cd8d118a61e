/*
 * Test helper: finds the views that MainActivity builds in code, by their place in its layout.
 */
package com.jalvavan.edocreader

import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

private val MainActivity.root get() = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
private val MainActivity.bar get() = root.getChildAt(0) as ViewGroup
private val MainActivity.pageArea get() = root.getChildAt(2) as ViewGroup
val MainActivity.infoText get() = bar.getChildAt(0) as TextView
val MainActivity.scanButton get() = bar.getChildAt(1) as Button
val MainActivity.openButton get() = bar.getChildAt(2) as Button
val MainActivity.edocView get() = pageArea.getChildAt(0) as EdocView
val MainActivity.pageIndicator get() = pageArea.getChildAt(1) as TextView
