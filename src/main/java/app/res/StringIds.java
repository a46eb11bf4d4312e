/*
 * Holds one fixed integer resource identifier for a string.
 */
package app.res;

public abstract class StringIds {
    public static final int stringId = 2131099743;
}
