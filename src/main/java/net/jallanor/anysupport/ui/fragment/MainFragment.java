/*
 * Shows the live session: agent name and phone, a clock ticking from the session start, and pause,
 * chat and end buttons. The pause button toggles a local flag and the shared appPaused flag
 * together, then tells the host activity. The end button asks for confirmation before calling
 * endSession. Each time the view is created, the screen is rebuilt from the shared config:
 * pause-button visibility from the capture mode, the paused look, and the progress dialog if the
 * session is already ending. finishSession closes any open dialogs and finishes the host activity.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.JallanorProgressDialogFragment;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;
import unnamed.SupportConfig;

/**
 * In-session screen. It reads and writes the shared SupportConfig instance, and the object
 * returned by getActivity() must implement MainNavigator.
 */
public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Read once, when the fragment is constructed.
     */
    public SupportConfig state = SupportConfig.getInstance();
    public MainNavigator navigator;
    public AnySupportCustomDialogFragment quitDialog;
    public JallanorProgressDialogFragment progressDialog;
    public Chronometer sessionTimer;
    /**
     * Local mirror of state.appPaused; onClick reads it to decide which way to toggle.
     */
    public boolean paused = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        navigator = (MainNavigator) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Window and display settings are reapplied every time the view is recreated.
        ActivityHelper.applyWindowSettings(getActivity());
        ActivityHelper.applyDisplaySettings(getActivity());

        sessionTimer = view.findViewById(R.id.screen_main_text_time);

        TextView agentName = view.findViewById(R.id.screen_main_text_name);
        TextView agentPhone = view.findViewById(R.id.screen_main_text_phone);

        CardView appPauseButton = view.findViewById(R.id.button_main_app_pause);
        CardView chatButton = view.findViewById(R.id.button_chat);
        Button quitButton = view.findViewById(R.id.button_end);

        // Each tick replaces the chronometer's own text with formatElapsedTime.
        sessionTimer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                sessionTimer.setText(formatElapsedTime());
            }
        });

        // The base comes from the session start, so after the view is recreated the clock
        // continues from there instead of restarting at zero.
        sessionTimer.setBase(state.sessionStartTime);
        sessionTimer.start();

        agentName.setText(state.agentName);
        agentPhone.setText(state.agentPhone);

        appPauseButton.setOnClickListener(this);
        chatButton.setOnClickListener(this);
        quitButton.setOnClickListener(this);

        // The pause button is hidden when capture is not permitted, and also under either Lollipop
        // capture mode until capture has started; every other case shows it.
        if (state.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_NOT_PERMITTED ||
            (state.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP && !state.screenCaptureStarted) ||
            (state.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_LOLLIPOP_SAMSUNG && !state.screenCaptureStarted)) {
            hidePauseButton();
        } else {
            showPauseButton();
        }

        // Only a pause already in effect is restored here; otherwise the layout's own look is
        // kept.
        if (state.appPaused.get()) {
            ImageView image = getActivity().findViewById(R.id.image_main_app_pause);
            TextView text = getActivity().findViewById(R.id.text_main_app_pause);
            image.setImageResource(R.drawable.ic_circle_play);
            text.setText(R.string.screen_main_btn_app_resume);
            paused = true;
        }

        // If the session is already ending, the progress dialog is shown again on the new view.
        if (state.sessionEnding.get()) {
            showProgressDialog();
        }
    }

    /**
     * Shows the start time of day and the elapsed minutes and seconds. Example: base 10:15:30 and
     * now 125,000 ms later gives 125 s, so "10:15:30 (02:05 …)". Minutes are not folded into
     * hours, so 3,700 s shows as 61:40.
     */
    public final String formatElapsedTime() {
        long elapsedMillis = System.currentTimeMillis() - sessionTimer.getBase();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(sessionTimer.getBase());
        long elapsedSeconds = elapsedMillis / 1000;
        long displaySeconds = elapsedSeconds % 60;
        long displayMinutes = elapsedSeconds / 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d (%02d:%02d %s)",
                date.get(Calendar.HOUR_OF_DAY),
                date.get(Calendar.MINUTE),
                date.get(Calendar.SECOND),
                displayMinutes,
                displaySeconds,
                getResources().getString(R.string.screen_main_time_elapsed));
    }

    /**
     * Acts only when the button is visible, so repeated calls don't stack layout rules. The chat
     * button moves from the right edge to the center when its neighbour disappears.
     */
    public final void hidePauseButton() {
        CardView appPauseButton = getActivity().findViewById(R.id.button_main_app_pause);
        CardView chatButton = getActivity().findViewById(R.id.button_chat);
        if (appPauseButton.getVisibility() == View.VISIBLE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatButton.getLayoutParams();
            params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            chatButton.setLayoutParams(params);
            appPauseButton.setVisibility(View.GONE);
        }
    }

    public void onQuitRequested() {
        showQuitDialog();
    }

    /**
     * Resets only the button look and the local flag; state.appPaused and the host activity are
     * left untouched.
     */
    public void showRunningState() {
        ImageView image = getActivity().findViewById(R.id.image_main_app_pause);
        TextView text = getActivity().findViewById(R.id.text_main_app_pause);
        image.setImageResource(R.drawable.ic_circle_pause);
        text.setText(R.string.screen_main_btn_app_pause);
        paused = false;
    }

    /**
     * Both dialogs are dismissed before the activity finishes. The toast appears only when the app
     * is not in view, since the user would not otherwise see the screen close.
     */
    public void finishSession() {

        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }

        if (quitDialog != null) {
            quitDialog.dismissAllowingStateLoss();
        }

        String toastMessage = getResources().getString(R.string.toast_session_reconnected);
        if (!ActivityHelper.isAppVisible()) {
            Toast.makeText(getActivity().getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
        }
        getActivity().finish();
    }

    /**
     * Each call builds a new dialog and overwrites quitDialog. Confirming dismisses the progress
     * dialog, then ends the session; cancelling only closes this dialog.
     */
    public final void showQuitDialog() {
        quitDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(getResources().getString(R.string.dialog_msg_quit))
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (progressDialog != null) {
                            progressDialog.dismissAllowingStateLoss();
                        }
                        navigator.endSession();
                        quitDialog.dismissAllowingStateLoss();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        quitDialog.dismissAllowingStateLoss();
                    }
                })
                .build();
        quitDialog.setCancelable(false);
        if (getActivity() != null) {
            quitDialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    @Override
    public void onClick(View v) {

        // Pause toggle: the shared flag is set before the host activity is told, so its handler
        // sees the new value. The local flag flips last.
        switch (v.getId()) {
            case R.id.button_main_app_pause: {
                ImageView image = getActivity().findViewById(R.id.image_main_app_pause);
                TextView text = getActivity().findViewById(R.id.text_main_app_pause);
                if (paused) {
                    image.setImageResource(R.drawable.ic_circle_pause);
                    text.setText(R.string.screen_main_btn_app_pause);
                    state.appPaused.set(false);

                    navigator.setAppPaused(false);
                    paused = false;
                } else {
                    image.setImageResource(R.drawable.ic_circle_play);
                    text.setText(R.string.screen_main_btn_app_resume);
                    state.appPaused.set(true);

                    navigator.setAppPaused(true);
                    paused = true;
                }
                break;
            }
            case R.id.button_chat: {
                navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_CHAT);
                break;
            }
            case R.id.button_end: {
                showQuitDialog();
                break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Stops the ticking before the views go away.
        sessionTimer.stop();
        super.onDestroyView();
    }

    /**
     * Acts only when the button is hidden, moving the chat button back from the center to the
     * right edge.
     */
    public final void showPauseButton() {
        CardView appPauseButton = getActivity().findViewById(R.id.button_main_app_pause);
        CardView chatButton = getActivity().findViewById(R.id.button_chat);
        if (appPauseButton.getVisibility() == View.GONE) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) chatButton.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            chatButton.setLayoutParams(params);
            appPauseButton.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Shown while the session ends; its cancel action opens the quit dialog instead of just
     * closing.
     */
    public final void showProgressDialog() {

        progressDialog = new JallanorProgressDialogFragment(getActivity(), getActivity().getResources().getString(R.string.screen_end_message_02));
        progressDialog.setCancelable(false);
        progressDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showQuitDialog();
            }
        });
        if (getActivity() != null) {
            progressDialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    /**
     * Implemented by the host activity: screen switches, pause state and session end.
     */
    public interface MainNavigator {
        void navigateTo(MainActivity.FragmentType dst);
        void setAppPaused(boolean paused);
        void endSession();
    }
}
