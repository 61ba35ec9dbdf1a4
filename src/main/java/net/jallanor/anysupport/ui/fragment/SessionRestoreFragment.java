/*
 * Shows the screen for a session in progress, with the agent's name and phone and a clock that
 * counts from the stored session start, and ends the session only after the user confirms. The
 * chronometer's base is taken from settings.sessionStartTime, and each tick replaces its text with
 * the start time of day plus the minutes and seconds elapsed. The host activity must implement
 * SessionEndListener, because onAttach casts it, and confirming the quit dialog calls its
 * endSession.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;
import unnamed.SupportConfig;

public class SessionRestoreFragment extends Fragment implements View.OnClickListener {

    public AnySupportCustomDialogFragment dialog;
    public SessionEndListener listener;
    /**
     * Shared configuration singleton that supplies the session start time and the agent's name and
     * phone.
     */
    public SupportConfig settings = SupportConfig.getInstance();

    public Chronometer timer;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_sessionrestore, container, false);
    }

    @Override
    public void onPause() {
        // Only the ticking stops. The base is kept, and elapsed time is measured from it, so no
        // time is lost across a pause.
        timer.stop();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ticks again after a pause that kept the view.
        timer.start();
    }

    /**
     * Public entry point that opens the same confirmation dialog as the end button.
     */
    public void onQuitRequested() { showQuitDialog(); }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActivityHelper.applyWindowSettings(getActivity());
        ActivityHelper.applyDisplaySettings(getActivity());

        timer = view.findViewById(R.id.screen_main_text_time);
        TextView name = view.findViewById(R.id.screen_main_text_name);
        TextView phone = view.findViewById(R.id.screen_main_text_phone);
        Button endButton = view.findViewById(R.id.button_end);

        // The listener overwrites the chronometer's own text on every tick, so the display always
        // comes from formatElapsedTime.
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                timer.setText(SessionRestoreFragment.this.formatElapsedTime());
            }
        });

        // formatElapsedTime subtracts this base from System.currentTimeMillis, so sessionStartTime
        // is read as wall-clock milliseconds.
        timer.setBase(settings.sessionStartTime);
        timer.start();

        name.setText(settings.agentName);
        phone.setText(settings.agentPhone);
        endButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_end:
                showQuitDialog();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement SessionEndListener.
        listener = (SessionEndListener) getActivity();
    }

    /**
     * Example: with a base of 14:05:09 and a current time 125 s later, elapsedSeconds is 125,
     * minutes is 2 and seconds is 5, giving "14:05:09 (02:05 <elapsed label>)". Minutes never wrap
     * at 60, so 3700 s shows as 61:40.
     */
    private String formatElapsedTime() {
        long elapsedSeconds = (System.currentTimeMillis() - timer.getBase()) / 1000;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timer.getBase());

        long seconds = elapsedSeconds % 60;
        long minutes = elapsedSeconds / 60;

        return String.format(Locale.getDefault(),"%02d:%02d:%02d (%02d:%02d %s)",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND),
                minutes,
                seconds,
                getResources().getString(R.string.screen_main_time_elapsed));
    }

    private void showQuitDialog() {
        // The dialog is kept in a field so both anonymous listeners can dismiss it. On confirm,
        // endSession runs before the dismiss.
        dialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(getResources().getString(R.string.dialog_msg_quit))
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.endSession();
                        dialog.dismissAllowingStateLoss();
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismissAllowingStateLoss();
                    }
                }).build();

        // A non-cancelable dialog can be closed only by its two buttons.
        dialog.setCancelable(false);
        // When the fragment is detached, the dialog is built but never shown.
        if(getActivity() != null)
            dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    public interface SessionEndListener {
        void endSession();
    }
}
