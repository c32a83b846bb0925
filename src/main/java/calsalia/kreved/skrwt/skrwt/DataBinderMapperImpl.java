/*
 * Maps inflated layout views to their binding classes for Android data binding. A static table
 * turns each of eleven layout resource ids into a local index from 1 to 11. getDataBinder switches
 * on that index, checks the root view's tag against the expected "layout/<name>_0" string, then
 * builds the matching binding. A second table maps each tag back to its layout id for getLayoutId.
 * Both tables are filled in static initializers when the class loads and are only read afterwards.
 */
package calsalia.kreved.skrwt.skrwt;

import calsalia.kreved.skrwt.skrwt.binding.DebugSlidersBinding;
import calsalia.kreved.skrwt.skrwt.binding.CropBarBinding;
import calsalia.kreved.skrwt.skrwt.binding.ExportLayoutBindingImpl;
import calsalia.kreved.skrwt.skrwt.binding.ImageBindingImpl;
import calsalia.kreved.skrwt.skrwt.binding.ImportOptionsBindingImpl;
import calsalia.kreved.skrwt.skrwt.binding.LogoTextBindingImpl;
import calsalia.kreved.skrwt.skrwt.binding.MainBinding;
import calsalia.kreved.skrwt.skrwt.binding.MrrwgramTextBindingImpl;
import calsalia.kreved.skrwt.skrwt.binding.OpenInLayoutBindingImpl;
import calsalia.kreved.skrwt.skrwt.binding.RateUsBinding;
import calsalia.kreved.skrwt.skrwt.binding.ShareLayoutBindingImpl;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  /**
   * Local indexes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means
   * the layout is not handled here.
   */
  private static final SparseIntArray layoutIds = new SparseIntArray(11);

  static {
    layoutIds.put(R.layout.activity_about, 1);
    layoutIds.put(R.layout.activity_skrwt, 2);
    layoutIds.put(R.layout.crop_bar, 3);
    layoutIds.put(R.layout.debug_sliders, 4);
    layoutIds.put(R.layout.dialog_export, 5);
    layoutIds.put(R.layout.dialog_mrrw_export, 6);
    layoutIds.put(R.layout.import_to_bar, 7);
    layoutIds.put(R.layout.mrrw_progress_dialog, 8);
    layoutIds.put(R.layout.progress_dialog, 9);
    layoutIds.put(R.layout.tool_item, 10);
    layoutIds.put(R.layout.where_to_import_dialog, 11);
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Mappers from the base data binding library and the directory chooser library are returned so
    // that layouts owned by those libraries can also be resolved.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new net.rdrei.android.dirchooser.DataBinderMapperImpl());
    return result;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
      View view, int layoutId) {
    // Example: R.layout.crop_bar gives 3, the tag must then equal "layout/crop_bar_0", and a
    // CropBarBinding is returned; a layout id absent from the table gives 0 and falls through to
    // return null.
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      // The tag is read from the root view; for a known layout a null tag is an error, not a
      // reason to return null.
      Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Each case accepts only the one tag string for its layout; any other tag raises
      // IllegalArgumentException naming the layout and the tag received.
      switch(localizedLayoutId) {
        case  1: {
          if("layout/activity_about_0".equals(tag)) {
            return new RateUsBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/activity_skrwt_0".equals(tag)) {
            return new MainBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for activity_skrwt is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/crop_bar_0".equals(tag)) {
            return new CropBarBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for crop_bar is invalid. Received: " + tag);
        }
        case  4: {
          if("layout/debug_sliders_0".equals(tag)) {
            return new DebugSlidersBinding(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for debug_sliders is invalid. Received: " + tag);
        }
        case  5: {
          if("layout/dialog_export_0".equals(tag)) {
            return new ShareLayoutBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_export is invalid. Received: " + tag);
        }
        case  6: {
          if("layout/dialog_mrrw_export_0".equals(tag)) {
            return new ExportLayoutBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for dialog_mrrw_export is invalid. Received: " + tag);
        }
        case  7: {
          if("layout/import_to_bar_0".equals(tag)) {
            return new OpenInLayoutBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for import_to_bar is invalid. Received: " + tag);
        }
        case  8: {
          if("layout/mrrw_progress_dialog_0".equals(tag)) {
            return new MrrwgramTextBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for mrrw_progress_dialog is invalid. Received: " + tag);
        }
        case  9: {
          if("layout/progress_dialog_0".equals(tag)) {
            return new LogoTextBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for progress_dialog is invalid. Received: " + tag);
        }
        case  10: {
          if("layout/tool_item_0".equals(tag)) {
            return new ImageBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for tool_item is invalid. Received: " + tag);
        }
        case  11: {
          if("layout/where_to_import_dialog_0".equals(tag)) {
            return new ImportOptionsBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for where_to_import_dialog is invalid. Received: " + tag);
        }
      }
    }
    // Reached only for layouts outside the table.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // This multi-root variant has no cases, so it returns null for every input, but it still
    // throws if a known layout's first view has no tag.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = layoutIds.get(layoutId);
    if(localizedLayoutId > 0) {
      Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  /**
   * The reverse of layoutIds, keyed by the same tag strings that getDataBinder checks, so the two
   * tables have to be edited together.
   */
  private static final HashMap<String, Integer> tagToLayoutId = new HashMap<String, Integer>(11);

  static {
    tagToLayoutId.put("layout/activity_about_0", R.layout.activity_about);
    tagToLayoutId.put("layout/activity_skrwt_0", R.layout.activity_skrwt);
    tagToLayoutId.put("layout/crop_bar_0", R.layout.crop_bar);
    tagToLayoutId.put("layout/debug_sliders_0", R.layout.debug_sliders);
    tagToLayoutId.put("layout/dialog_export_0", R.layout.dialog_export);
    tagToLayoutId.put("layout/dialog_mrrw_export_0", R.layout.dialog_mrrw_export);
    tagToLayoutId.put("layout/import_to_bar_0", R.layout.import_to_bar);
    tagToLayoutId.put("layout/mrrw_progress_dialog_0", R.layout.mrrw_progress_dialog);
    tagToLayoutId.put("layout/progress_dialog_0", R.layout.progress_dialog);
    tagToLayoutId.put("layout/tool_item_0", R.layout.tool_item);
    tagToLayoutId.put("layout/where_to_import_dialog_0", R.layout.where_to_import_dialog);
  }

  @Override
  public int getLayoutId(String tag) {
    // A null or unknown tag yields 0 rather than throwing.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = tagToLayoutId.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 has a name here; every other id maps to null.
    return localId == 0 ? "_all" : null;
  }
}
