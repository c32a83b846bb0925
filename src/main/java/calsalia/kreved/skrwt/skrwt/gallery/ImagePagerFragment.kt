/*
 * Shows one gallery item as a full page. getInstance stores the item in the fragment arguments,
 * and onCreateView reads it back and starts a BitmapLoaderTask on the page's ImageView, passing
 * 1080.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.R

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

class ImagePagerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.image_pager_item, container, false)

        // Without an item argument, the inflated page is returned empty.
        arguments?.getParcelable<ImageDBItem>(KEY_ITEM)?.let {
            item ->

            val imageView = view.findViewById(R.id.imageView) as ImageView

            BitmapLoaderTask(imageView, context, 1080).execute(item)
        }

        return view
    }

    companion object {

        val KEY_ITEM : String = "item"

        fun getInstance(item: ImageDBItem): ImagePagerFragment {
            val f = ImagePagerFragment()
            val bundle = Bundle()
            bundle.putParcelable(KEY_ITEM, item)
            // The framework keeps arguments when it recreates the fragment, which constructor
            // parameters would not survive.
            f.arguments = bundle

            return f
        }
    }
}
