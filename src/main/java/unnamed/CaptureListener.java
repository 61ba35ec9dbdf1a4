/*
 * CallbackRegistry unpacks codes 21-31 into these calls, one method per code, passing 0 for
 * missing integer fields and turning the touch pressed field into a boolean that is true for any
 * non-zero value.
 */
package unnamed;

/**
 * Remote input and screen requests that reach a capture manager: the agent's key, text, touch,
 * swipe and multi-touch events, screen-size and refresh requests, and signals from the add-on.
 */
public interface CaptureListener {
    void onKeyDownUp(int keyCode);

    void onKeyLongPress(int keyCode);

    void onKeyText(String text);

    void onKeyPaste(String text);

    void onKeyCapital(int capital);

    void onForceUpdate(int width, int height);

    void onTouch(boolean isPressed, int x, int y);

    void onScreenSize(int stepSize, int width, int height);

    void onMultiTouch(int action, int x1, int y1, int x2, int y2);

    void onSwipe(int direction, int offsetX, int offsetY);

    void onSignal(int signal);
}
