// Stand-in for the support library's LongSparseArray (not served here): the platform's own.
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
