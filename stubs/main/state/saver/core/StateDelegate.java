// Stand-in for state.saver.core.StateDelegate (see StateOwner): a property delegate whose value
// StateOwner.saveState/restoreState carry through a Bundle under the property's name.
package state.saver.core;

import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

public class StateDelegate<T> implements ReadWriteProperty<Object, T> {
    StateOwner.Holder holder;
    String name;
    T value;

    StateDelegate(T initial) {
        this.value = initial;
    }

    private void bind(KProperty<?> property) {
        if (name == null) {
            holder.bind(this, property.getName());
        }
    }

    @Override
    public T getValue(Object thisRef, KProperty<?> property) {
        bind(property);
        return value;
    }

    @Override
    public void setValue(Object thisRef, KProperty<?> property, T value) {
        bind(property);
        this.value = value;
    }
}
