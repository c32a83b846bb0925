/*
 * Stand-in for the class the data-binding compiler generates: no compiler runs here (only the
 * runtime 9.0.0 is served). DataBindingUtil creates it once (no-argument constructor) as the mapper
 * for every layout; it merges the mappers of the modules whose bindings are built.
 */
package androidx.databinding;

class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    // The directory chooser's layouts (it brings the base adapters' mapper as a dependency).
    addMapper(new net.rdrei.android.dirchooser.DataBinderMapperImpl());
    // The app's own calsalia.kreved.skrwt.skrwt.DataBinderMapperImpl is added here once it builds.
  }
}
