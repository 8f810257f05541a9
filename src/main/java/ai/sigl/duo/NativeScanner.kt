/*
 * Shows a back-camera preview and passes its frames to an ML Kit QR scanner, reporting the first
 * accepted 11-byte payload through found, or a setup or camera error through failed. Camera setup
 * runs once, on first attach, in a listener on the main thread after the camera provider is ready.
 * Frames are analysed on one background thread. The atomic finished flag is shared by the setup
 * listener, the analyzer, the camera-state observer and close, so at most one of found or failed
 * is called, and frames are dropped once it is set.
 */
package ai.sigl.duo

import android.content.Context
import android.util.Log
import android.util.Size
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Camera preview that scans QR codes and reports the 11-byte payload found in them. */
internal class NativeScanner(
    context: Context,
    private val found: (ByteArray) -> Unit,
    private val failed: (Throwable) -> Unit,
) : FrameLayout(context) {
    /**
     * FILL_CENTER keeps the aspect ratio and crops the preview so that it fills the view.
     */
    private val previewView = PreviewView(context).apply {
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        scaleType = PreviewView.ScaleType.FILL_CENTER
    }
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )
    /**
     * A single thread runs analyzer calls one at a time. Combined with KEEP_ONLY_LATEST, frames
     * that arrive during processing are replaced by the newest one.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Whichever outcome, or close, wins compareAndSet owns the single report.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Touched only on the main thread, so attaching the view again does not bind the camera a
     * second time.
     */
    private var opened = false
    private var provider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var analysis: ImageAnalysis? = null
    private var camera: Camera? = null

    init {
        addView(previewView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (opened) return
        opened = true
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            // close may run before the provider future completes, and setup is skipped in that
            // case.
            if (finished.get()) return@addListener
            try {
                // A context that is not a LifecycleOwner throws here and is reported through the
                // catch below.
                val owner = context as LifecycleOwner
                val instance = future.get()
                provider = instance

                // Preview and analysis share this selector, which targets 640x480 and falls back
                // to the closest lower size, then to a higher one.
                val resolution = ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(640, 480),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER,
                        ),
                    )
                    .build()

                val preview = Preview.Builder()
                    .setResolutionSelector(resolution)
                    .build()
                this.preview = preview
                preview.setSurfaceProvider(previewView.surfaceProvider)

                val analysis = ImageAnalysis.Builder()
                    .setResolutionSelector(resolution)
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                this.analysis = analysis
                // Every path must close the frame, because CameraX delivers no further frames
                // until the current one is closed.
                analysis.setAnalyzer(executor) { frame ->
                    val media = frame.image
                    if (media == null || finished.get()) {
                        frame.close()
                        return@setAnalyzer
                    }
                    scanner.process(
                        InputImage.fromMediaImage(media, frame.imageInfo.rotationDegrees),
                    ).addOnSuccessListener { codes ->
                        for (code in codes) {
                            val raw = code.rawBytes ?: continue
                            val payload = payload(raw)
                            // compareAndSet is checked last, so a code that fails the payload or
                            // destination check does not end the scan. The break ignores any
                            // remaining codes.
                            if (payload != null &&
                                SIGLController.destination(payload) != null &&
                                finished.compareAndSet(false, true)
                            ) {
                                found(payload)
                                break
                            }
                        }
                    }.addOnFailureListener { error ->
                        Log.e("DUO", "QR analysis", error)
                    }.addOnCompleteListener {
                        // The frame is closed only here, after ML Kit has finished with the image,
                        // whether it succeeded or failed.
                        frame.close()
                    }
                }

                val camera = instance.bindToLifecycle(
                    owner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis,
                )
                this.camera = camera
                // Any error in the camera state ends the scan, reported with its error code.
                camera.cameraInfo.cameraState.observe(owner) { state ->
                    state.error?.let { error ->
                        if (finished.compareAndSet(false, true)) {
                            failed(IllegalStateException("Android camera error ${error.code}"))
                        }
                    }
                }
            } catch (error: Throwable) {
                // This also catches a failed future.get() and errors from binding.
                if (finished.compareAndSet(false, true)) failed(error)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun close() {
        finished.set(true)
        preview?.let { provider?.unbind(it) }
        analysis?.let { provider?.unbind(it) }
        preview = null
        analysis = null
        camera?.cameraInfo?.cameraState?.removeObservers(context as LifecycleOwner)
        scanner.close()
        executor.shutdown()
    }

    private companion object {
        /**
         * Reads count bits MSB-first from absolute bit index start. For example, with raw = [0x41,
         * 0x6A], bits(raw, 0, 4) = 0b0100, and bits(raw, 4, 8) takes the low nibble 1 and the high
         * nibble 6, giving 0x16.
         */
        fun bits(raw: ByteArray, start: Int, count: Int): Int {
            var value = 0
            repeat(count) {
                val bit = start + it
                val byte = raw[bit / 8].toInt() and 0xFF
                value = (value shl 1) or ((byte ushr (7 - bit % 8)) and 1)
            }
            return value
        }
    }

    // Raw QR data: looks for a byte-mode segment (mode 0100, length 11) starting
    // within the first 32 bits and extracts its 11 data bytes.
    private fun payload(raw: ByteArray): ByteArray? {
        // Raw data that is already 11 bytes long is used directly as the payload.
        if (raw.size == 11) return raw
        // A segment needs 100 bits: 4 for the mode, 8 for the length and 88 for the data.
        if (raw.size * 8 < 100) return null
        // The upper bound keeps the 100-bit segment inside raw. For example, 14 bytes is 112 bits,
        // which allows offsets 0 to 12.
        for (offset in 0..minOf(32, raw.size * 8 - 100)) {
            if (bits(raw, offset, 4) != 0b0100 || bits(raw, offset + 4, 8) != 11) continue
            // Data bits start 12 bits after the header, so each byte may span two raw bytes.
            return ByteArray(11) { bits(raw, offset + 12 + it * 8, 8).toByte() }
        }
        return null
    }
}
