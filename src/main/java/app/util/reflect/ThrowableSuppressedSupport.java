/*
 * Looks up Throwable.addSuppressed(Throwable) by reflection once, when the class is initialised,
 * and exposes the result as addSuppressedMethod. The lookup runs over the public methods of
 * Throwable, and the field stays null if no such method exists.
 */
package app.util.reflect;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public abstract class ThrowableSuppressedSupport {
    /**
     * Null when Throwable has no public addSuppressed taking one Throwable, so callers must check
     * it before invoking.
     */
    public static final Method addSuppressedMethod;

    static {
        Method getSuppressedMethod;
        Method foundAddSuppressed;
        // getMethods returns only public methods, inherited ones included, so a non-public variant
        // is never found.
        Method[] methods = Throwable.class.getMethods();
        Intrinsics.checkNotNull(methods);
        int length = methods.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                foundAddSuppressed = null;
                break;
            }
            Method method = methods[i];
            if (Intrinsics.areEqual(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                // Both the name and a single Throwable parameter must match, and the first such
                // method in the array wins.
                if (parameterTypes.length == 1 && Intrinsics.areEqual(parameterTypes[0], Throwable.class)) {
                    foundAddSuppressed = method;
                    break;
                }
            }
            i++;
        }
        addSuppressedMethod = foundAddSuppressed;
        int j = 0;
        while (true) {
            if (j >= length) {
                getSuppressedMethod = null;
                break;
            }
            Method candidate = methods[j];
            if (Intrinsics.areEqual(candidate.getName(), "getSuppressed")) {
                getSuppressedMethod = candidate;
                break;
            }
            j++;
        }
    }
}
