/*
 * Holds a grid cell's image view, its RAW/TIFF label, and the Future of the thumbnail load that
 * ImageAdapter cancels before it rebinds the cell.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.R
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.Future

internal class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val imageView: ImageView = itemView.findViewById(R.id.image_view)
    val labelView: TextView = itemView.findViewById(R.id.raw_label_view)
    var loadTask: Future<*>? = null
}
