/*
 * Maps layout resource ids and root-view tags to the binding classes of three layouts.
 * getDataBinder turns a layout id into a code from 1 to 3 through layoutIds, checks that the root
 * view's tag names that same layout, and builds the matching BindingImpl. getLayoutId goes the
 * other way, from a tag to a layout id. collectDependencies reports the base adapters mapper so
 * the data binding library consults it too, and a layout id missing from the table gives null.
 */
package net.rdrei.android.dirchooser;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.databinding.DialogNewFolderBindingImpl;
import net.rdrei.android.dirchooser.databinding.DirectoryChooserActivityBindingImpl;
import net.rdrei.android.dirchooser.databinding.DirectoryChooserBindingImpl;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Maps each layout resource id to a code from 1 to 3; SparseIntArray.get returns 0 for an
     * absent key, and the > 0 checks below treat 0 as not one of these layouts.
     */
    private static final SparseIntArray layoutIds;

    static {
        // Capacity 3 matches the three entries put below.
        SparseIntArray sparseIntArray = new SparseIntArray(3);
        layoutIds = sparseIntArray;
        sparseIntArray.put(R.layout.dialog_new_folder, 1);
        sparseIntArray.put(R.layout.directory_chooser, 2);
        sparseIntArray.put(R.layout.directory_chooser_activity, 3);
    }

	@Override
	public List<DataBinderMapper> collectDependencies() {
		ArrayList arrayList = new ArrayList(1);
        // The single dependency is the mapper of the data binding base adapters library.
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view, int layoutId) {
		// For example, R.layout.directory_chooser gives 2, while an id from another module gives 0
		// and falls through to return null.
		int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            // Any known layout needs a tag on its root, and this check runs before the tag is
            // compared with a layout name.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            if (localizedLayoutId == 1) {
                if ("layout/dialog_new_folder_0".equals(tag)) {
                    return new DialogNewFolderBindingImpl(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for dialog_new_folder is invalid. Received: " + tag);
            } else if (localizedLayoutId == 2) {
                // This tag names the layout-v11 folder, so a root tagged
                // layout/directory_chooser_0 fails here with IllegalArgumentException.
                if ("layout-v11/directory_chooser_0".equals(tag)) {
                    return new DirectoryChooserBindingImpl(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for directory_chooser is invalid. Received: " + tag);
            } else if (localizedLayoutId == 3) {
                if ("layout/directory_chooser_activity_0".equals(tag)) {
                    return new DirectoryChooserActivityBindingImpl(dataBindingComponent, view);
                }
                throw new IllegalArgumentException("The tag for directory_chooser_activity is invalid. Received: " + tag);
            }
        }
        return null;
	}

	@Override
	public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] views,
			int layoutId) {
		// A null or empty array gives null with no tag check.
		if (views == null || views.length == 0) {
            return null;
        }
        // Only the first view's tag is checked, and the method then returns null in every case, so
        // none of the three layouts is built from a view array.
        if (layoutIds.get(layoutId) > 0 && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
        }
        return null;
	}

	@Override
	public int getLayoutId(String tag) {
		// The reverse of the tag checks above; 0 for a tag from another layout.
		if ("layout/dialog_new_folder_0".equals(tag)) {
            return R.layout.dialog_new_folder;
        } else if ("layout-v11/directory_chooser_0".equals(tag)) {
            return R.layout.directory_chooser;
        } else if ("layout/directory_chooser_activity_0".equals(tag)) {
            return R.layout.directory_chooser_activity;
        }
        return 0;
	}

	@Override
	public String convertBrIdToString(int id) {
		// These layouts declare no variables: BR holds only _all (0).
		return id == 0 ? "_all" : null;
	}
}
