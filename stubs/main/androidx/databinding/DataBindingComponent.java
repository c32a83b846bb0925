/*
 * Stand-in for the class the data-binding compiler generates: no compiler runs here (only the
 * runtime 9.0.0 is served). The generated interface has a getter per instance binding adapter;
 * this project's layouts use none, so it is empty.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
