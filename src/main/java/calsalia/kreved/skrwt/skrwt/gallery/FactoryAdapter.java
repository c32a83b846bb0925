/*
 * Adapts a one-argument Kotlin function to ViewHolderFactory: create passes the view to the
 * function and casts the result to a RecyclerView.ViewHolder.
 */
package calsalia.kreved.skrwt.skrwt.gallery;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function1;

final class FactoryAdapter implements ViewHolderFactory {
  private final Function1 creator;

  @Override
  public final RecyclerView.ViewHolder create(View view) {
    return (RecyclerView.ViewHolder)this.creator.invoke(view);
  }

  FactoryAdapter(Function1 creator) {
    this.creator = creator;
  }
}
