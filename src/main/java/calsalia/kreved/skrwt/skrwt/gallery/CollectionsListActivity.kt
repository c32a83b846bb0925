/*
 * Lists the device's photo albums, plus an optional RAW folder entry, and lets the user reorder
 * them in a sort mode. onCreate builds the recycler and adapter once, and onResume reloads the
 * data each time, so mAdapter exists before initAdapter runs. The right button toggles mSortMode,
 * calling pushOrder on entry and saving order and visibility to CollectionListPrefs on exit, while
 * the left button cancels sorting or closes the screen. Any OK result from a child screen is
 * passed back to this screen's caller.
 */
package calsalia.kreved.skrwt.skrwt.gallery

import calsalia.kreved.skrwt.skrwt.PermissionCheckingActivity
import calsalia.kreved.skrwt.skrwt.R
import calsalia.kreved.skrwt.skrwt.prefs.AboutPrefs
import calsalia.kreved.skrwt.skrwt.setDarkThemeIfNeeded
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.widget.TextView
import butterknife.ButterKnife
import butterknife.OnClick
import java.io.File

class CollectionsListActivity : PermissionCheckingActivity() {

    companion object {
        /**
         * Request code for the Google Photos picker; onActivityResult does not check it, since any
         * OK result is forwarded whatever its code.
         */
        val GPHOTOS_REQUEST_CODE = 2211
    }

    private lateinit var mAdapter: CollectionsListAdapter
    private lateinit var mItemTouchHelper: ItemTouchHelper
    private var mSortMode: Boolean = false

    private val recycler: RecyclerView
        get() = findViewById(R.id.recycler) as RecyclerView

    private val right_button: TextView
        get() = findViewById(R.id.right_button) as TextView

    private val left_button: TextView
        get() = findViewById(R.id.left_button) as TextView


    private fun initAdapter() {
        checkReadWriteRightAndExecute(Runnable {
            var list = MediaListsUtil.getListAlbums(this.contentResolver)

            // The RAW folder, if configured, is shown as an extra collection
            if (AboutPrefs.raw_directory.isNotBlank()) {
                val mutableList = list.toMutableList()
                // The extra item takes the folder's last path segment as its name and -1 for both
                // numeric fields. Its cover is the first listed raw file, falling back to an empty
                // path when the folder has none.
                mutableList.add(CollectionItem(
                        File(AboutPrefs.raw_directory).name,
                        -1,
                        CollectionActivity.listRawFiles(AboutPrefs.raw_directory).firstOrNull()?.path ?: "",
                        -1,
                        false
                ))
                list = mutableList
            }


            mAdapter.setData(list)
            mAdapter.notifyDataSetChanged()
        })
    }


    private fun initRecycler() {
        val layoutManager = LinearLayoutManager(this)
        layoutManager.reverseLayout = true

        recycler.layoutManager = layoutManager
        val googlePhotosInstalled = GooglePhotosHelper.isGooglePhotosInstalled(this)
        mAdapter = CollectionsListAdapter(googlePhotosInstalled, { item -> onItemClicked(item) })

        if (googlePhotosInstalled) {
            mAdapter.googlePhotosHandler = {
                GooglePhotosHelper.pickImageFromGooglePhotos(this, GPHOTOS_REQUEST_CODE)
            }
        }

        recycler.adapter = mAdapter


        // The helper is attached here, then updateWithCurrentSortMode detaches it again unless
        // sort mode is on, so dragging only works while sorting.
        val callback = TouchHelperCallback(mAdapter)
        mItemTouchHelper = ItemTouchHelper(callback)


        mItemTouchHelper.attachToRecyclerView(recycler)

        updateWithCurrentSortMode()
    }

    private fun onItemClicked(item: CollectionItem) {
        val intent = Intent(this, CollectionActivity::class.java)
        intent.putExtra(CollectionActivity.COLLECTION_ITEM_KEY, item)

        // Launched for result when this screen itself was opened for one, so a pick in the
        // collection can flow back through onActivityResult.
        if (isForResult)
            startActivityForResult(intent, 19)
        else
            startActivity(intent)



        overridePendingTransition(R.anim.slide_from_right, R.anim.slite_to_left_short)
    }

    private fun updateWithCurrentSortMode() {
        if (mSortMode) {
            right_button.setText(R.string.save)
            left_button.setText(R.string.cancel)
            mItemTouchHelper.attachToRecyclerView(recycler)

        } else {
            right_button.setText(R.string.sort)
            left_button.setText(R.string.back)
            mItemTouchHelper.attachToRecyclerView(null)

        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An OK result from either the collection screen or the Google Photos picker is handed to
        // the caller and this screen closes; other results keep it open.
        if (resultCode == Activity.RESULT_OK) {

            setResult(resultCode, data)
            finish()

        }


    }


    override fun onBackPressed() {
        finish()
        overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDarkThemeIfNeeded(this)
        setContentView(R.layout.activity_collections_list)

        ButterKnife.bind(this)


        initRecycler()
    }


    @OnClick(R.id.left_button)
    fun onLeftButtonClick() {
        if (mSortMode) {
            mSortMode = false
            updateWithCurrentSortMode()
            mAdapter.setSortMode(mSortMode)
            // Cancel calls popOrder, the counterpart of the pushOrder made when sort mode began,
            // and writes nothing to CollectionListPrefs.
            mAdapter.popOrder()
        } else {
            setResult(Activity.RESULT_CANCELED)
            finish()
            overridePendingTransition(R.anim.empty, R.anim.bottom_slide_out)

        }
    }

    override fun onResume() {
        super.onResume()
        initAdapter()
    }


    @OnClick(R.id.right_button)
    fun onRightButtonClick() {
        mSortMode = !mSortMode
        updateWithCurrentSortMode()

        if (!mSortMode) {
            // Leaving sort mode through the right button is the save path: the adapter's current
            // order and visibility are persisted here.
            CollectionListPrefs.orderList = mAdapter.dataOrder
            CollectionListPrefs.visibilityList = mAdapter.dataVisibility

        } else
            mAdapter.pushOrder()
        mAdapter.setSortMode(mSortMode)
    }
}
