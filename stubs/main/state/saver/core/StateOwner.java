// Stand-in for the state-saving library state.saver.core (StateOwner, StateDelegate,
// NullableStateDelegate), which no registry serves. Delegates keep their values in memory;
// saveState writes them into a Bundle under "<owner id>:<property name>" and restoreState reads
// them back.
package state.saver.core;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * An object whose delegated properties are saved to and restored from a Bundle. Java implementers
 * may forward to {@link DefaultImpls}; the interface defaults do the same. The id member is
 * getStateId, not getId, because View.getId() and Fragment.getId() return int and owners include
 * views.
 */
public interface StateOwner {

    default String getStateId() {
        return DefaultImpls.getStateId(this);
    }

    default void saveState(Bundle outState) {
        DefaultImpls.saveState(this, outState);
    }

    default void restoreState(Bundle bundle) {
        DefaultImpls.restoreState(this, bundle);
    }

    default <T> StateDelegate<T> createState(T value) {
        return DefaultImpls.createState(this, value);
    }

    default <T> NullableStateDelegate<T> nullableState(T value) {
        return DefaultImpls.nullableState(this, value);
    }

    default <T> NullableStateDelegate<T> nullableState() {
        return DefaultImpls.nullableState(this, null);
    }

    final class DefaultImpls {
        private static final Map<StateOwner, Holder> holders = new WeakHashMap<>();

        private DefaultImpls() {
        }

        static Holder holderOf(StateOwner owner) {
            synchronized (holders) {
                Holder holder = holders.get(owner);
                if (holder == null) {
                    holder = new Holder();
                    holders.put(owner, holder);
                }
                return holder;
            }
        }

        public static String getStateId(StateOwner owner) {
            return owner.getClass().getName();
        }

        public static <T> StateDelegate<T> createState(StateOwner owner, T value) {
            return holderOf(owner).add(new StateDelegate<>(value));
        }

        public static <T> NullableStateDelegate<T> nullableState(StateOwner owner, T value) {
            return holderOf(owner).add(new NullableStateDelegate<>(value));
        }

        /** Writes every delegate that has been read or written at least once. */
        public static void saveState(StateOwner owner, Bundle outState) {
            String prefix = owner.getStateId() + ":";
            Holder holder = holderOf(owner);
            synchronized (holder) {
                for (StateDelegate<?> delegate : holder.delegates) {
                    if (delegate.name != null) {
                        put(outState, prefix + delegate.name, delegate.value);
                    }
                }
            }
        }

        /**
         * Values for delegates that have not learnt their property name yet wait in the holder
         * until their first access.
         */
        public static void restoreState(StateOwner owner, Bundle bundle) {
            String prefix = owner.getStateId() + ":";
            bundle.setClassLoader(owner.getClass().getClassLoader());
            Holder holder = holderOf(owner);
            synchronized (holder) {
                for (String key : bundle.keySet()) {
                    if (key.startsWith(prefix)) {
                        holder.restore(key.substring(prefix.length()), bundle.get(key));
                    }
                }
            }
        }

        private static void put(Bundle bundle, String key, Object value) {
            if (value == null) {
                bundle.putString(key, null);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                bundle.putFloat(key, (Float) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof float[]) {
                bundle.putFloatArray(key, (float[]) value);
            } else if (value instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[]) value);
            } else if (value instanceof int[]) {
                bundle.putIntArray(key, (int[]) value);
            } else if (value instanceof Parcelable) {
                bundle.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                bundle.putSerializable(key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("Cannot save " + key + " of " + value.getClass());
            }
        }
    }

    /** The delegates of one owner and the restored values still waiting for them. */
    final class Holder {
        final List<StateDelegate<?>> delegates = new ArrayList<>();
        final Map<String, Object> pending = new HashMap<>();

        synchronized <D extends StateDelegate<?>> D add(D delegate) {
            delegate.holder = this;
            delegates.add(delegate);
            return delegate;
        }

        @SuppressWarnings("unchecked")
        synchronized void restore(String name, Object value) {
            for (StateDelegate<?> delegate : delegates) {
                if (name.equals(delegate.name)) {
                    ((StateDelegate<Object>) delegate).value = value;
                    return;
                }
            }
            pending.put(name, value);
        }

        @SuppressWarnings("unchecked")
        synchronized void bind(StateDelegate<?> delegate, String name) {
            delegate.name = name;
            if (pending.containsKey(name)) {
                ((StateDelegate<Object>) delegate).value = pending.remove(name);
            }
        }
    }
}
