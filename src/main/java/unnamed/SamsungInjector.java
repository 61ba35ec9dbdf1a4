package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.remotecontrol.RemoteInjection;

/**
 * Injects the agent's input on Samsung devices through Knox's RemoteInjection. Coordinates arrive
 * already scaled to the device's screen.
 */
public class SamsungInjector {
    private final Context mContext;
    private final RemoteInjection mInjection;
    private boolean mPressed = false;
    private long mDownTime = 0;
    private long mMultiDownTime = 0;
    private int mWidth = 0;
    private int mHeight = 0;

    public SamsungInjector(Context context) {
        mContext = context;
        mInjection = EnterpriseDeviceManager.getInstance(context).getRemoteInjection();
        android.graphics.Point size = AnySupportUtils.getRealScreenSize(context);
        mWidth = size.x;
        mHeight = size.y;
    }

    private void injectKey(int action, int keyCode, int repeat, int metaState, int flags) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, keyCode, repeat, metaState,
                KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags);
        try {
            mInjection.injectKeyEvent(event, false);
        } catch (Exception e) {
            Logger.d("AnySupport", String.format("[Main] injectKeyEvent <error : %s>", e.toString()));
        }
    }

    private void injectPointer(MotionEvent event) {
        try {
            mInjection.injectPointerEvent(event, false);
        } catch (Exception e) {
            Logger.d("AnySupport", String.format("[Main] injectPointerEvent <error : %s>", e.toString()));
        } finally {
            event.recycle();
        }
    }

    private void injectTouch(long downTime, int action, int x, int y) {
        injectPointer(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    public void keyDownUp(int keyCode) {
        injectKey(KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0);
        injectKey(KeyEvent.ACTION_UP, keyCode, 0, 0, 0);
    }

    /** A down, a repeated down flagged as a long press, then the up. */
    public void keyLongPress(int keyCode) {
        injectKey(KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0);
        injectKey(KeyEvent.ACTION_DOWN, keyCode, 1, 0, KeyEvent.FLAG_LONG_PRESS);
        injectKey(KeyEvent.ACTION_UP, keyCode, 0, 0, 0);
    }

    /** The text as the key events the virtual keyboard gives for it. */
    public void keyText(String text) {
        if (text == null || text.isEmpty())
            return;
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
        if (events == null)
            return;
        for (KeyEvent event : events)
            injectKey(event.getAction(), event.getKeyCode(), 0, event.getMetaState(), 0);
    }

    /** Puts the text on the clipboard and injects a paste. */
    public void keyPaste(String text) {
        if (text == null)
            return;
        ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText("AnySupport", text));
        keyDownUp(KeyEvent.KEYCODE_PASTE);
    }

    /** The key with shift held. */
    public void keyCapital(int keyCode) {
        injectKey(KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON, 0);
        injectKey(KeyEvent.ACTION_UP, keyCode, 0, KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON, 0);
    }

    /** Pressed starts a touch or moves it; released ends it. */
    public void touch(boolean isPressed, short x, short y) {
        if (isPressed) {
            if (!mPressed) {
                mDownTime = SystemClock.uptimeMillis();
                injectTouch(mDownTime, MotionEvent.ACTION_DOWN, x, y);
            } else {
                injectTouch(mDownTime, MotionEvent.ACTION_MOVE, x, y);
            }
            mPressed = true;
        } else if (mPressed) {
            injectTouch(mDownTime, MotionEvent.ACTION_UP, x, y);
            mPressed = false;
        }
    }

    /** The screen size swipes are centred on. */
    public void screenSize(int stepSize, int width, int height) {
        if (width > 0 && height > 0) {
            mWidth = width;
            mHeight = height;
        }
    }

    /**
     * A two-finger gesture: action 0 puts both fingers down, 2 moves them, 1 lifts them.
     */
    public void multiTouch(int action, short x1, short y1, short x2, short y2) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        coords[0].x = x1;
        coords[0].y = y1;
        coords[1].x = x2;
        coords[1].y = y2;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mMultiDownTime = SystemClock.uptimeMillis();
                injectPointer(obtain(MotionEvent.ACTION_DOWN, 1, props, coords));
                injectPointer(obtain(MotionEvent.ACTION_POINTER_DOWN | second, 2, props, coords));
                break;
            case MotionEvent.ACTION_MOVE:
                injectPointer(obtain(MotionEvent.ACTION_MOVE, 2, props, coords));
                break;
            case MotionEvent.ACTION_UP:
                injectPointer(obtain(MotionEvent.ACTION_POINTER_UP | second, 2, props, coords));
                injectPointer(obtain(MotionEvent.ACTION_UP, 1, props, coords));
                break;
            default:
                break;
        }
    }

    private MotionEvent obtain(int action, int pointerCount, MotionEvent.PointerProperties[] props, MotionEvent.PointerCoords[] coords) {
        return MotionEvent.obtain(mMultiDownTime, SystemClock.uptimeMillis(), action, pointerCount, props, coords,
                0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** A drag from the screen's centre by the offset; the direction is carried by the offset's sign. */
    public void swipe(int direction, int offsetX, int offsetY) {
        int x = mWidth / 2;
        int y = mHeight / 2;
        long downTime = SystemClock.uptimeMillis();
        injectTouch(downTime, MotionEvent.ACTION_DOWN, x, y);
        injectTouch(downTime, MotionEvent.ACTION_MOVE, x + offsetX / 2, y + offsetY / 2);
        injectTouch(downTime, MotionEvent.ACTION_MOVE, x + offsetX, y + offsetY);
        injectTouch(downTime, MotionEvent.ACTION_UP, x + offsetX, y + offsetY);
    }
}
