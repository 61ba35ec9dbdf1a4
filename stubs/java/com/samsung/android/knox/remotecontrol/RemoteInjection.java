/*
 * Stand-in for the Samsung Knox SDK's RemoteInjection (the SDK cannot be had here). Knox injects
 * events into the system's input, where the top window gets them; here the only windows are the
 * app's own. Each injected pointer or key event is recorded (a copy, in order, so a run can see
 * what reached Knox) and then delivered on the main thread to the app's top visible window, with
 * screen coordinates turned into the window's. The windows are read from the framework's window
 * list (WindowManagerGlobal), which only a stand-in running outside a device may do.
 */
package com.samsung.android.knox.remotecontrol;

import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RemoteInjection {
    private final List<InputEvent> mInjected = new ArrayList<>();

    public boolean injectPointerEvent(MotionEvent event, boolean sync) {
        if (event == null)
            return false;
        synchronized (mInjected) {
            mInjected.add(MotionEvent.obtain(event));
        }
        final MotionEvent copy = MotionEvent.obtain(event);
        // sync is ignored: the event is only posted and delivered later, whereas Knox with sync
        // set waits for the injection to be processed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View window = topWindow();
                if (window != null) {
                    int[] location = new int[2];
                    window.getLocationOnScreen(location);
                    copy.offsetLocation(-location[0], -location[1]);
                    window.dispatchTouchEvent(copy);
                }
                copy.recycle();
            }
        });
        // Returns true with no licence or permission check, unlike Knox, which requires the
        // remote-control permission.
        return true;
    }

    public boolean injectKeyEvent(KeyEvent event, boolean sync) {
        if (event == null)
            return false;
        synchronized (mInjected) {
            mInjected.add(new KeyEvent(event));
        }
        final KeyEvent copy = new KeyEvent(event);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                View window = topWindow();
                if (window != null)
                    window.dispatchKeyEvent(copy);
            }
        });
        return true;
    }

    /** The last shown root view of the process's windows, or null. */
    @SuppressWarnings("unchecked")
    private static View topWindow() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field field = global.getDeclaredField("mViews");
            field.setAccessible(true);
            List<View> views = new ArrayList<>((List<View>) field.get(instance));
            for (int i = views.size() - 1; i >= 0; i--) {
                if (views.get(i).isShown())
                    return views.get(i);
            }
        } catch (Exception e) {
            // No window list: nothing to deliver to.
        }
        return null;
    }

    /** The events injected so far, oldest first. */
    public List<InputEvent> getInjectedEvents() {
        synchronized (mInjected) {
            return new ArrayList<>(mInjected);
        }
    }

    public void clearInjectedEvents() {
        synchronized (mInjected) {
            mInjected.clear();
        }
    }
}
