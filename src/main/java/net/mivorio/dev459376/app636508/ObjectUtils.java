/*
 * Two nulls are equal, one null is not, and otherwise equals decides.
 */
package net.mivorio.dev459376.app636508;

/** Null-safe comparisons. */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
