/*
 * Holds the views of one gallery grid cell, its image and raw label, plus a slot for a Future that
 * stays null until set.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.R

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.util.concurrent.Future

class ImageItem(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val image = itemView.findViewById(R.id.imageView) as ImageView

    val raw_label = itemView.findViewById(R.id.raw_label_view) as TextView

    var mFuture: Future<*>? = null
}
