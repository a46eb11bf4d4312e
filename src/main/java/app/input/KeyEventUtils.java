/*
 * Static helpers that turn an Android KeyEvent into the app's own key id, action code and shift
 * state.
 */
package app.input;

import android.view.KeyEvent;

public abstract class KeyEventUtils {
    public static final long getKeyId(KeyEvent event) {
        return Keys.fromKeyCode(event.getKeyCode());
    }

    public static final int getKeyAction(KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                return KeyEventType.Companion.getKeyDown();
            case KeyEvent.ACTION_UP:
                return KeyEventType.Companion.getKeyUp();
            // Any action other than down or up, such as ACTION_MULTIPLE, maps to the other type.
            default:
                return KeyEventType.Companion.getOther();
        }
    }

    public static final boolean isShiftPressed(KeyEvent event) {
        return event.isShiftPressed();
    }
}
