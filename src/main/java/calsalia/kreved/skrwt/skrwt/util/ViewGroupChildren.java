/*
 * Makes a ViewGroup usable in for-each loops by iterating its children by index. Each iterator
 * keeps its own position. hasNext reads getChildCount on every call, so adding or removing
 * children while iterating changes which views are visited. Removal through the iterator is
 * rejected.
 */
package calsalia.kreved.skrwt.skrwt.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.Iterator;

public final class ViewGroupChildren implements Iterable<View> {
    private final ViewGroup viewGroup;

    @Override // java.lang.Iterable
    public ChildViewIterator iterator() {
        return new ChildViewIterator();
    }

    public ViewGroupChildren(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    public final ViewGroup getViewGroup() {
        return this.viewGroup;
    }

    public final class ChildViewIterator implements Iterator<View> {
        /**
         * The index of the next child to return, starting at 0 and advanced by each next call.
         */
        private int position;

        @Override // java.util.Iterator
        public void remove() {
            throw new UnsupportedOperationException("Operation is not supported for read-only collection");
        }

        public ChildViewIterator() {
        }

        @Override // java.util.Iterator
        public View next() {
            // Post-increment returns the child at the current position and then moves past it; no
            // hasNext check is made here.
            return ViewUtilsKt.childAt(ViewGroupChildren.this.getViewGroup(), this.position++);
        }

        @Override // java.util.Iterator
        public boolean hasNext() {
            return this.position < ViewGroupChildren.this.getViewGroup().getChildCount();
        }
    }
}
