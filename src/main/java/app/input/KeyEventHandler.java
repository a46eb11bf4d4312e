/*
 * A UI node receiving Android key-down and key-up events through separate callbacks.
 */
package app.input;

import app.ui.UiNode;

import android.view.KeyEvent;

public interface KeyEventHandler extends UiNode {
    boolean onKeyDown(KeyEvent event);

    boolean onKeyUp(KeyEvent event);
}
