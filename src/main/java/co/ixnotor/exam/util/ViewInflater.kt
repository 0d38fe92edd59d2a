/*
 * Inflates a layout using this group for layout parameters, without attaching it.
 */
package co.ixnotor.exam.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflateView(layoutRes: Int): View =
  LayoutInflater.from(context).inflate(layoutRes, this, false)
