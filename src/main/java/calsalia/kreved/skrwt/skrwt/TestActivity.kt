/*
 * Benchmark screen: one button writes a generated 400x300 image to a TIFF file in the configured
 * RAW directory and shows how long the write took, and the other decodes that file and displays
 * it. Both jobs go to the imported background helper and post their view updates back to the main
 * thread.
 */
package calsalia.kreved.skrwt.skrwt

import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs
import calsalia.kreved.skrwt.skrwt.exif2.RawDecoder
import calsalia.kreved.skrwt.skrwt.tiff.TiffWriter
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.executeInBackground as bgThread
import calsalia.kreved.skrwt.skrwt.util.ViewUtilsKt.runOnMainThread as mainThread
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import java.util.Random

class TestActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)
        findViewById<Button>(R.id.test_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                findViewById<TextView>(R.id.test_text).text = "Test in progress"
                bgThread { runTest() }
            }
        })
        findViewById<Button>(R.id.open_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                bgThread { loadImage() }
            }
        })
    }

    private fun runTest() {
        // 120000 pixels is 400 × 300, matching the size passed to writeImage; the first quarter
        // (30000 pixels) is solid red and the rest are random ARGB values.
        val pixels = IntArray(120000)
        val random = Random(System.currentTimeMillis())
        for (i in 0..pixels.size - 1) {
            if (i < pixels.size / 4) {
                // opaque red
                pixels[i] = 0xFFFF0000.toInt()
            } else {
                pixels[i] = random.nextInt()
            }
        }
        // With no RAW directory there is nowhere to write, so the screen reports -2, shown as
        // "Saved in -2 ms.".
        if (AboutPrefs.instance.rawDirectory.isNullOrBlank()) {
            runOnUiThread({
                showResultTime(-2)
            })
            return
        }
        // Only the TIFF write is timed, not the pixel generation.
        val startTime = System.currentTimeMillis()
        val writer = TiffWriter()
        writer.writeImage(pixels, 400, 300, getTestFile().path, null)
        val res = System.currentTimeMillis() - startTime
        runOnUiThread({
            showResultTime(res)
        })
    }

    private fun showResultTime(res: Long) {
        findViewById<TextView>(R.id.test_text).text = "Saved in $res ms."
    }

    fun getTestFile(): File {
        return File(AboutPrefs.instance.rawDirectory, "temp.tiff")
    }

    private fun loadImage() {
        // Reads the temp.tiff that runTest writes, from the same directory.
        val bitmap = RawDecoder.decodeFile(getTestFile())
        mainThread({
            findViewById<ImageView>(R.id.image_view).setImageBitmap(bitmap)
        })
    }
}
