package calsalia.kreved.skrwt.skrwt.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Base of the screens that read or write the user's pictures: asks for the storage permissions
 * once, then runs the work that waited for them.
 */
open class PermissionActivity : AppCompatActivity() {
    private var pendingWork: (() -> Unit)? = null

    /** True when the caller waits for a result, so picking ends the screen instead of moving on. */
    val isLaunchedForResult: Boolean
        get() = callingActivity != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyWindowFlags()
    }

    /** Full screen: the status bar stays hidden, also after a dialog has closed. */
    fun applyWindowFlags() {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun hasPermission(permission: String): Boolean =
            ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Runs work at once when the permissions are granted; otherwise asks for them and runs it on
     * the grant. Called again while a request is open, it only replaces the waiting work.
     */
    fun requestStoragePermissions(work: () -> Unit) {
        val missing = storagePermissions().filter { !hasPermission(it) }
        if (missing.isEmpty()) {
            work()
            return
        }
        val asked = pendingWork != null
        pendingWork = work
        if (!asked) {
            ActivityCompat.requestPermissions(this, missing.toTypedArray(), STORAGE_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != STORAGE_REQUEST) return
        val work = pendingWork
        pendingWork = null
        if (work != null && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            work()
        }
    }

    private fun storagePermissions(): List<String> =
            if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.READ_MEDIA_IMAGES)
            else listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    companion object {
        private const val STORAGE_REQUEST = 7
    }
}
