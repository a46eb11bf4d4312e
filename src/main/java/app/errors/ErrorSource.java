/*
 * Base type for objects that expose an error through a protected accessor.
 */
package app.errors;

public abstract class ErrorSource {

    protected ErrorSource() {
    }

    protected abstract Throwable getError();
}
