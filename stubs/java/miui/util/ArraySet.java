package miui.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * Stand-in for the MIUI framework's miui.util.ArraySet: a Set kept in Android's (final)
 * android.util.ArraySet.
 */
public class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> mSet = new android.util.ArraySet<E>();

    @Override
    public boolean add(E e) {
        return mSet.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return mSet.iterator();
    }

    @Override
    public int size() {
        return mSet.size();
    }
}
