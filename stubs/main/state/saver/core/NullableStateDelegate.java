// Stand-in for state.saver.core.NullableStateDelegate (see StateOwner): a StateDelegate whose
// value may be null, e.g. a Uri not chosen yet.
package state.saver.core;

public class NullableStateDelegate<T> extends StateDelegate<T> {
    NullableStateDelegate(T initial) {
        super(initial);
    }
}
