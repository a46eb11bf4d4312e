/*
 * Static helper that reads an ErrorSource's protected error from within the same package.
 */
package app.errors;

public abstract class Failures {

    public static Throwable errorOf(final ErrorSource src) {
        return src.getError();
    }
}
