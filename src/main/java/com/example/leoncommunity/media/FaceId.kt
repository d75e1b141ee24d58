package com.example.leoncommunity.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageAnalysis
import androidx.camera.view.PreviewView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.concurrent.Executors
import kotlin.math.sqrt

/**
 * Face detection, landmarks and fingerprinting on camera frames, plus the face swap natives.
 */
object FaceId {

    /**
     * One frame's result for the debug screen: the timings of the three networks,
     * the frame rate, the detection and the similarity to the first face.
     */
    class Stats(
        val device: String,
        val msDetect: Float,
        val msPrint: Float,
        val msPoints: Float,
        val fps: Float,
        val faces: Int,
        val score: Float,
        val similarity: Float?,   // to the first face seen by this analyzer
        val minSimilarity: Float? // lowest similarity to that first face yet
    )

    /**
     * Evaluated once. If the library fails to load, the result stays false for the process.
     */
    private val libOk by lazy {
        AiVoice.supported() && runCatching { System.loadLibrary("leonface") }.isSuccess
    }

    /** Detector, recognition and landmark networks, each as an ncnn param + bin pair. */
    private val FILES = listOf("det320", "w600k_r50", "2d106det")
        .flatMap { listOf("$it.ncnn.param", "$it.ncnn.bin") }

    private val SWAP_FILES = listOf(
        "det320.ncnn.param", "det320.ncnn.bin",
        "inswapper_128.ncnn.param", "inswapper_128.ncnn.bin", "inswapper_emap.bin")

    fun dir(ctx: Context): File = File(ctx.getExternalFilesDir(null), "face-id")

    /** All model files present and the native library loaded. */
    fun available(ctx: Context): Boolean =
        FILES.all { File(dir(ctx), it).isFile } && libOk

    /** The swap models live in the face pack's directory. */
    fun swapDir(ctx: Context): File = FaceModel.dir(ctx)

    /** The face pack is ready, every swap file is present and the native library loaded. */
    fun swapAvailable(ctx: Context): Boolean =
        FaceModel.ready(ctx) &&
            SWAP_FILES.all { File(swapDir(ctx), it).isFile } && libOk

    /**
     * A random unit latent from [seed], mapped through the 512x512 emap matrix
     * (little-endian floats) and normalized again.
     */
    fun latent(ctx: Context, seed: Long): FloatArray {
        val r = Random(seed)
        val l = FloatArray(512) { r.nextGaussian().toFloat() }
        val n0 = sqrt(l.sumOf { (it * it).toDouble() }).toFloat()
        for (i in l.indices) l[i] /= n0
        // The pack lists this file at 1,048,576 bytes, which is 512 × 512 four-byte floats, one
        // full matrix.
        val emap = File(swapDir(ctx), "inswapper_emap.bin").readBytes()
        val m = ByteBuffer.wrap(emap).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer()
        val out = FloatArray(512)
        // Row vector times matrix: row i of the emap is scaled by l[i] and added into out.
        for (i in 0 until 512) {
            val row = l[i]
            for (j in 0 until 512) out[j] += row * m.get(i * 512 + j)
        }
        // The mapped vector is normalized again, so the result always has unit length.
        val n1 = sqrt(out.sumOf { (it * it).toDouble() }).toFloat()
        for (i in out.indices) out[i] /= n1
        return out
    }

    /** Model loading and frame analysis run on this single thread. */
    private val worker = Executors.newSingleThreadExecutor()

    private val main = Handler(Looper.getMainLooper())

    /** What the models loaded on, "failed" if loading failed, null before the first load. */
    @Volatile private var device: String? = null

    /** Non-null while that load is running: when it started. */
    var loadingSince: Long? by mutableStateOf(null)
        private set

    fun prepare(ctx: Context, onReady: () -> Unit) {
        // If the models are already loaded or unavailable, the caller is told ready at once.
        if (!available(ctx) || device != null) { onReady(); startPrint(ctx); return }
        loadingSince = SystemClock.elapsedRealtime()
        // Load the models on the worker, then report back on the main thread.
        val dirPath = dir(ctx).absolutePath
        worker.execute {
            // The analyzer may already have loaded on this same single thread, so this checks
            // again to load at most once.
            if (device == null) device = load(dirPath) ?: "failed"
            main.post { loadingSince = null; onReady() }
            // Runs after device is set, because startPrint returns early while device is null.
            startPrint(ctx)
        }
    }

    /** The fingerprint network loads separately, on its own thread; until it is ready no prints are taken. */
    @Volatile private var printReady = false
    @Volatile private var printLoading = false
    private fun startPrint(ctx: Context) {
        if (!available(ctx) || device == null || device == "failed" || printReady || printLoading) return
        printLoading = true
        val p = dir(ctx).absolutePath
        // A load that throws counts as not ready. Clearing printLoading lets a later call try
        // again.
        Thread({ printReady = runCatching { loadPrint(p) }.getOrDefault(false); printLoading = false },
            "faceid-print").start()
    }

    /** Cleared by stop() so frames still queued and pending posts do nothing. */
    @Volatile private var active = false

    fun useCase(ctx: Context, view: PreviewView, front: () -> Boolean): ImageAnalysis? {
        if (!available(ctx)) return null
        val dirPath = dir(ctx).absolutePath

        val ia = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()

        // Work buffer, allocated once for the life of the analyzer and reused.
        val vec = FloatArray(743)
        var refPrint: FloatArray? = null
        // Starts at 1, so the first real similarity always becomes the minimum.
        var msMin = 1f    // lowest similarity to the reference so far
        var fpsSmooth = 0f
        var lastFrame = 0L
        var lastLog = 0L
        var printEvery = 0
        var lastSim: Float? = null

        // Set before the analyzer is attached, so the first frames are not dropped.
        active = true
        ia.setAnalyzer(worker) { proxy ->
            try {
            if (!active) return@setAnalyzer
            if (device == null) device = load(dirPath) ?: "failed"
            if (device == "failed") return@setAnalyzer
            val plane = proxy.planes[0]

            // Fingerprint on every third frame only, once its network is ready.
            val wantPrint = printReady && printEvery++ % 3 == 0
            // Zeroes slots 228 to 739 before each call, so no fingerprint from an earlier frame is
            // left behind.
            vec.fill(0f, 228, 740)
            analyze(plane.buffer, proxy.width, proxy.height,
                plane.rowStride, proxy.imageInfo.rotationDegrees, wantPrint, vec)

            // Frame size after rotation, and an exponentially smoothed frame rate.
            val rot = proxy.imageInfo.rotationDegrees
            // At 90 or 270 degrees the rotated frame swaps width and height.
            val vw = if (rot == 90 || rot == 270) proxy.height else proxy.width
            val vh = if (rot == 90 || rot == 270) proxy.width else proxy.height
            val now = System.nanoTime()
            if (lastFrame != 0L) {
                // For example, a 33 ms gap gives about 30.3 fps, and each new reading counts for
                // 15% of the average.
                val f = 1e9f / (now - lastFrame)
                fpsSmooth = if (fpsSmooth == 0f) f else fpsSmooth * 0.85f + f * 0.15f
            }
            lastFrame = now

            // The first print becomes the reference; later prints are compared with it.
            val hasFace = vec[0] > 0f
            // Frames without a print keep showing the last similarity instead of dropping it.
            var sim: Float? = lastSim
            if (hasFace && wantPrint) {
                val cur = vec.copyOfRange(228, 740)
                val ref = refPrint
                // The first print only sets the reference, so that frame reports no new
                // similarity.
                if (ref == null) refPrint = cur
                else {
                    var dot = 0f
                    // The raw dot product over the 512 slots is taken as the similarity.
                    for (i in 0 until 512) dot += cur[i] * ref[i]
                    sim = dot
                    lastSim = dot
                    msMin = minOf(msMin, dot)
                }
            }

            val st = Stats(device!!, vec[740], vec[741], vec[742], fpsSmooth, vec[0].toInt(), vec[5],
                sim, if (refPrint != null && lastSim != null) msMin else null)

            val points: FloatArray? = if (vec[0] > 0f) {
                // Packs the point coordinates, skipping the score at index 5.
                FloatArray(226).also {
                    // Packing: source 1..4 gives 4 floats, 6..15 gives 10, and 16..227 gives 212,
                    // for 4 + 10 + 212 = 226.
                    vec.copyInto(it, 0, 1, 5)
                    vec.copyInto(it, 4, 6, 16)
                    vec.copyInto(it, 14, 16, 228)
                }
            } else null

            // At most once a second.
            if (now - lastLog > 1_000_000_000L) {
                lastLog = now
                Log.i("LeonFaceId", "${st.device} %dx%d rot %d | detect %.1f ms, fingerprint %.1f ms, 106 points %.1f ms | %.1f fps | faces %d score %.2f | similarity to first %s"
                    .format(proxy.width, proxy.height, proxy.imageInfo.rotationDegrees,
                        st.msDetect, st.msPrint, st.msPoints, fpsSmooth, st.faces, st.score,
                        if (sim != null) "%.3f (min %.3f)".format(sim, msMin) else "-"))
            }

            // Map the points to view coordinates; the front camera mirrors.
            main.post {
                if (!active) return@post
                // Before layout the view width is 0, so the points are cleared rather than scaled
                // by zero.
                this.points = if (points != null && view.width > 0)
                    // toView rewrites the packed array in place, on the main thread.
                    points.also { toView(it, vw, vh, view.width, view.height, front()) }
                else null
                this.stats = st
            }
            } catch (e: Throwable) {
                Log.w("LeonFaceId", "frame failed: $e")
            } finally {
                // Every frame must be closed, including failed and skipped ones, or ImageAnalysis
                // delivers no further frames.
                proxy.close()
            }
        }
        return ia
    }

    /**
     * Scales frame coordinates to the view the way a fill-center preview does,
     * mirroring x for the front camera.
     */
    private fun toView(p: FloatArray, w: Int, h: Int, vw: Int, vh: Int, mirror: Boolean) {
        // Fill-center scaling uses the larger ratio. A 480x640 frame in a 1080x1920 view gives s =
        // max(2.25, 3) = 3, ox = (1080 - 1440) / 2 = -180 and oy = 0.
        val s = maxOf(vw.toFloat() / w, vh.toFloat() / h)
        val ox = (vw - w * s) / 2f
        val oy = (vh - h * s) / 2f
        for (i in p.indices step 2) {
            val x = p[i] * s + ox
            // Mirroring is done after scaling, so it flips around the view's width.
            p[i] = if (mirror) vw - x else x
            p[i + 1] = p[i + 1] * s + oy
        }
    }

    var points: FloatArray? by mutableStateOf(null)
        private set

    /** The latest frame's stats. */
    var stats: Stats? by mutableStateOf(null)
        private set

    fun stop(ia: ImageAnalysis?) {
        // The flag stops frames that are already queued.
        active = false
        ia?.clearAnalyzer()
        // Posted to the main thread, where points and stats are written and read.
        main.post { points = null; stats = null }
    }

    /** Writes into [out]: the face count at 0, the score at 5, the points,
     *  the 512-float fingerprint at 228 and the three timings at 740. */
    @JvmStatic
    private external fun analyze(buf: ByteBuffer, w: Int, h: Int, stride: Int,
                                 rotation: Int, print: Boolean, out: FloatArray)

    @JvmStatic
    private external fun load(dir: String): String?

    @JvmStatic
    private external fun loadPrint(dir: String): Boolean

    @JvmStatic
    external fun loadSwap(dir: String): String

    @JvmStatic
    external fun resetSwap()

    @JvmStatic
    external fun swapFrame(px: IntArray, w: Int, h: Int, latent: FloatArray, ms: FloatArray): Int

}
