/*
 * Copies the three required views of NewIntentUnsavedDialog's layout into its fields and nulls
 * them on unbind. findRequiredView fails, quoting the field name, when an id is missing from the
 * layout.
 */
package calsalia.kreved.skrwt.skrwt.dialogs;

import calsalia.kreved.skrwt.skrwt.R;

import android.view.View;

import butterknife.ButterKnife;

public class NewIntentUnsavedDialog$$ViewBinder<T extends NewIntentUnsavedDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.cancel, "field 'mCancel'");
    target.mCancel = view;
    view = (View) finder.findRequiredView(source, R.id.import_button, "field 'mImport'");
    target.mImport = view;
    view = (View) finder.findRequiredView(source, R.id.save_and_import_button, "field 'mSaveAndImport'");
    target.mSaveAndImport = view;
  }

  @Override public void unbind(T target) {
    target.mCancel = null;
    target.mImport = null;
    target.mSaveAndImport = null;
  }
}
