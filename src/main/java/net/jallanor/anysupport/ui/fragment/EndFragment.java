/*
 * Shows the session summary: start and end times read from stored long preferences and formatted
 * as HH:mm:ss, together with the agent's name and phone. Once the view is filled, it notifies
 * every thread waiting on appState.endFragmentLock. Its only button finishes the activity and ends
 * the process.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Locale;

import net.jallanor.anysupportMobile.R;

import unnamed.Logger;
import unnamed.SupportConfig;

public class EndFragment extends Fragment implements View.OnClickListener {
    public SupportConfig appState = SupportConfig.getInstance();
    /**
     * Set in onAttach; the interface declares no methods.
     */
    public EndCallback host;
    public interface EndCallback {
    }

    /**
     * Finishes the activity, then System.exit(0) ends the whole process rather than only leaving
     * the screen.
     */
    public void exitApp() {
        getActivity().finish();
        System.exit(0);
    }

    /**
     * Uses the default time zone and a 24-hour clock and drops the date; for example, a timestamp
     * at 9:05:03 in the evening gives "21:05:03".
     */
    public final String formatTime(long timestampMs) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestampMs);
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_end, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView start = (TextView) view.findViewById(R.id.screen_end_text_start_time);
        TextView end = (TextView) view.findViewById(R.id.screen_end_text_end_time);
        TextView name = (TextView) view.findViewById(R.id.screen_end_text_name);
        TextView phone = (TextView) view.findViewById(R.id.screen_end_text_phone);
        Button exitBtn = (Button) view.findViewById(R.id.button_end_app_exit);

        // The stored values are read as epoch milliseconds and turned into clock times by
        // formatTime.
        start.setText(formatTime(appState.getLongPref(getActivity(), "START_TIME")));
        end.setText(formatTime(appState.getLongPref(getActivity(), "END_TIME")));
        name.setText(appState.getStringPrefOrEmpty(getActivity(), "AGENT_NAME"));
        phone.setText(appState.getStringPrefOrEmpty(getActivity(), "AGENT_PHONE"));
        exitBtn.setOnClickListener(this);
        // Wake up whoever waits for the end screen to appear
        synchronized (appState.endFragmentLock) {
            Logger.d("AnySupport", "[Main] EndFragment started");
            // notifyAll is called while holding the lock, as Java requires; without the lock it
            // throws IllegalMonitorStateException.
            appState.endFragmentLock.notifyAll();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Whatever getActivity() returns must implement EndCallback, or the cast throws.
        host = (EndCallback) getActivity();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_end_app_exit:
                exitApp();
                break;
        }
    }
}
