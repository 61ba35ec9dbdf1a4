/*
 * Manages the session's floating overlay windows through the WindowManager, all of type
 * TYPE_APPLICATION_OVERLAY. Each show method builds its view, adds it with addOverlay, and stores
 * it in its field only if the add succeeded. Each hide method removes the view and clears the
 * field. The show and hide methods and the overlay-text runnable all lock the instance. That lets
 * onCommand, which arrives on the engine thread, update the chat view on the handler's thread
 * without racing a hide. Both tappable views lead to openChat.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

/**
 * The overlays drawn over other apps while a session runs: a floating button that opens the chat
 * screen, a chat view that shows the agent's latest overlay text next to it, a status bar at the
 * top and a border around the screen. Each show adds its view once; each hide removes it.
 */
public class ChatManager {
    // Overlay codes (150-199): the agent's text for the chat view.
    public static final int CMD_OVERLAY_TEXT = 150;

    // Field keys.
    public static final int KEY_TEXT = 1;

    /**
     * ARGB colour ints as used by Android's Color.
     */
    public static final int BORDER_COLOR = 0xFFE53935;
    public static final int BAR_COLOR = 0xCC1E5AA8;

    public Context context;
    public Handler handler;
    public WindowManager windowManager;
    public ImageView floatingButton;
    public TextView chatView;
    public TextView statusBar;
    public View border;

    public ChatManager(Context context, Handler handler) {
        this.context = context;
        // When no handler is given, onCommand posts to the main looper.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Converts dp to pixels for this display and drops the fraction: 56 dp at density 2.75 is 154
     * px.
     */
    public int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public WindowManager.LayoutParams overlayParams(int width, int height, int gravity, boolean touchable) {
        // Overlays never take focus, so key input stays with the app below; FLAG_LAYOUT_IN_SCREEN
        // places them against the whole screen.
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        if (!touchable) {
            // Overlays that are not touchable (the status bar and the border) let every touch pass
            // through to the app underneath.
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        return params;
    }

    /**
     * Adds the view unless overlays are not permitted; returns whether it is shown.
     */
    public boolean addOverlay(View view, WindowManager.LayoutParams params) {
        // Without the draw-over-apps permission nothing is added and the caller's field stays
        // null, so a later show can try again.
        if (!Settings.canDrawOverlays(context)) {
            Logger.d("AnySupport", "[Main] overlay not permitted");
            return false;
        }
        try {
            windowManager.addView(view, params);
            return true;
        } catch (RuntimeException e) {
            Logger.log("AnySupport", String.format("[Main] add overlay <error : %s>", e.toString()));
            return false;
        }
    }

    public void removeOverlay(View view) {
        // Hide methods call this with a field that is null when the show never succeeded.
        if (view == null) {
            return;
        }
        try {
            windowManager.removeView(view);
        } catch (RuntimeException e) {
            Logger.log("AnySupport", String.format("[Main] remove overlay <error : %s>", e.toString()));
        }
    }

    /**
     * Opens the chat screen in MainActivity.
     */
    public void openChat() {
        Intent intent = new Intent(context, MainActivity.class);
        // The screen is chosen by the ordinal of FRAGMENT_CHAT, sent in the fragmentID extra.
        intent.putExtra("fragmentID", MainActivity.FragmentType.FRAGMENT_CHAT.ordinal());
        // NEW_TASK is needed to start an activity from a context that is not an activity;
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of adding a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    public synchronized void showFloatingButton() {
        // Calling show again does nothing while the button is up.
        if (floatingButton != null) {
            return;
        }
        ImageView button = new ImageView(context);
        button.setImageResource(R.drawable.ic_launcher);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the button also hides the overlay text bubble, since the chat screen
                // will show the lines.
                if (chatView != null) {
                    chatView.setVisibility(View.GONE);
                }
                openChat();
            }
        });
        // A 56 dp square at the right edge, centred vertically.
        WindowManager.LayoutParams params = overlayParams(dp(56), dp(56), Gravity.END | Gravity.CENTER_VERTICAL, true);
        if (addOverlay(button, params)) {
            floatingButton = button;
        }
    }

    public synchronized void hideFloatingButton() {
        removeOverlay(floatingButton);
        // The field is cleared even if removal failed, so the next show builds a new button.
        floatingButton = null;
    }

    /**
     * The chat view stays hidden until the agent sends overlay text; tapping it opens the chat.
     */
    public synchronized void showChatView() {
        if (chatView != null) {
            return;
        }
        TextView view = new TextView(context);
        view.setBackgroundColor(BAR_COLOR);
        view.setTextColor(Color.WHITE);
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        view.setMaxWidth(dp(220));
        // Starts as GONE; onCommand makes it visible when overlay text arrives.
        view.setVisibility(View.GONE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                openChat();
            }
        });
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL, true);
        // Uses the same anchor as the button, moved 64 dp from the vertical centre so it does not
        // sit on the 56 dp button.
        params.y = dp(64);
        if (addOverlay(view, params)) {
            chatView = view;
        }
    }

    public synchronized void hideChatView() {
        removeOverlay(chatView);
        chatView = null;
    }

    public synchronized void showStatusBar() {
        if (statusBar != null) {
            return;
        }
        TextView bar = new TextView(context);
        bar.setText(R.string.app_name);
        bar.setTextColor(Color.WHITE);
        bar.setBackgroundColor(BAR_COLOR);
        bar.setGravity(Gravity.CENTER);
        // Full width at the top and not touchable, so it only labels the screen.
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP, false);
        if (addOverlay(bar, params)) {
            statusBar = bar;
        }
    }

    public synchronized void hideStatusBar() {
        removeOverlay(statusBar);
        statusBar = null;
    }

    public synchronized void showBorder() {
        if (border != null) {
            return;
        }
        View frame = new View(context);
        GradientDrawable drawable = new GradientDrawable();
        // A transparent fill with a 3 dp stroke draws only the edge of the screen.
        drawable.setColor(Color.TRANSPARENT);
        drawable.setStroke(dp(3), BORDER_COLOR);
        frame.setBackground(drawable);
        // Full screen and not touchable: if this frame took touches, it would block every touch
        // meant for the apps beneath.
        WindowManager.LayoutParams params = overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START, false);
        if (addOverlay(frame, params)) {
            border = frame;
        }
    }

    public synchronized void hideBorder() {
        removeOverlay(border);
        border = null;
    }

    /**
     * The agent's overlay text, handed up by CallbackRegistry on the engine's thread; shown in the
     * chat view on the handler's thread.
     */
    public void onCommand(NativeCommand command) {
        // Only CMD_OVERLAY_TEXT is handled; other codes are logged and dropped.
        if (command.getCommand() != CMD_OVERLAY_TEXT) {
            Logger.d("AnySupport", String.format("[Native->Main] unknown overlay command <%d>", command.getCommand()));
            return;
        }
        final String text = command.getString(KEY_TEXT);
        // A command without KEY_TEXT is ignored.
        if (text == null) {
            return;
        }
        // The view is changed on the handler's thread, not on the engine thread that called in.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The lock is taken inside the runnable, so if a hide ran after the post, chatView
                // is null and the text is dropped. Text that arrives while no chat view is shown
                // is not kept.
                synchronized (ChatManager.this) {
                    if (chatView != null) {
                        chatView.setText(text);
                        chatView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }
}
