package app.input;

public abstract class Keys {
    /**
     * The app's key id for an Android key code: one id per key code.
     */
    public static long fromKeyCode(int keyCode) {
        // The key code itself, widened to long, serves as the id.
        return keyCode;
    }
}
