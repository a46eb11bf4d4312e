/*
 * Stand-in for the PDF renderer's view (no registry serves it; a renderer is not rebuilt here).
 * Only what PdfViewerHolder calls: v(File) and u(ByteArray) give a configurator whose a() loads
 * the document and reports the first page loaded when the bytes are a PDF; nothing is drawn.
 * A tap on the view reaches the tap listener.
 */
package com.github.barteksc.pdfviewer

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout
import java.io.File

class PDFView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

  private var onTap: ((MotionEvent) -> Boolean)? = null

  fun v(file: File) = Configurator { file.readBytes() }

  fun u(bytes: ByteArray) = Configurator { bytes }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    if (event.action == MotionEvent.ACTION_UP) onTap?.invoke(event)
    return true
  }

  inner class Configurator(private val source: () -> ByteArray) {
    private var onLoad: ((Int) -> Unit)? = null
    private var tap: ((MotionEvent) -> Boolean)? = null

    fun d(@Suppress("UNUSED_PARAMETER") spacing: Int) = this

    fun b(listener: (Int) -> Unit) = apply { onLoad = listener }

    fun c(listener: (MotionEvent) -> Boolean) = apply { tap = listener }

    fun a() {
      onTap = tap
      if (String(source().copyOf(5), Charsets.US_ASCII) == "%PDF-") onLoad?.invoke(0)
    }
  }
}
