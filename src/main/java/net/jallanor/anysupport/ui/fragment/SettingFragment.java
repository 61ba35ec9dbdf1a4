/*
 * Runs the settings screen: it shows the stored server URL and the chat-save toggle, and offers
 * buttons for chat history, testing a typed or default URL, app access control and uninstall. A
 * URL test first checks syntax with isValidUrl, then runs UrlValidationTask. That task shows a
 * progress dialog, checks reachability off the main thread, and on success saves the URL and shows
 * a dialog whose button finishes the activity; every failure shows the go-setting dialog. Only one
 * test runs at a time, tracked through urlTask. The host activity must implement SettingNavigator,
 * and all screen changes go through it.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.JallanorProgressDialogFragment;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;
import unnamed.AnySupportUtils;
import unnamed.SupportConfig;

public class SettingFragment extends Fragment implements View.OnClickListener {
    public SettingNavigator navigator;
    public AnySupportCustomDialogFragment dialog;
    public JallanorProgressDialogFragment progressDialog;

    /**
     * Stays null until the first test. It is kept so that taps arriving while a test is pending or
     * running are ignored.
     */
    public UrlValidationTask urlTask = null;
    public SupportConfig settings = SupportConfig.getInstance();
    /**
     * Screen that goBack returns to. It stays null until setPendingScreen accepts a value.
     */
    public MainActivity.FragmentType pendingScreen;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_option_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button chatBtn = view.findViewById(R.id.screen_option_settings_chatbtn);
        Button tryUrlBtn = view.findViewById(R.id.screen_option_settings_urlbtn);
        Button defaultUrl = view.findViewById(R.id.screen_option_settings_urlbtn_default);
        Button accessBtn = view.findViewById(R.id.screen_option_settings_accessbtn);
        Button delProgramBtn = view.findViewById(R.id.screen_option_settings_delprogrambtn);
        EditText url = view.findViewById(R.id.screen_option_settings_urledit);
        CheckBox chatCheck = view.findViewById(R.id.screen_option_settings_chatcheck);
        CardView accessView = view.findViewById(R.id.screen_option_settings_appaccessview);
        CardView serverUrlView = view.findViewById(R.id.screen_option_setting_saveserverurlview);

        chatBtn.setOnClickListener(this);
        tryUrlBtn.setOnClickListener(this);
        defaultUrl.setOnClickListener(this);
        accessBtn.setOnClickListener(this);
        delProgramBtn.setOnClickListener(this);

        // Every new view shows the saved URL, not text typed earlier.
        url.setText(settings.getServerUrl(getActivity()));
        chatCheck.setChecked(settings.getSaveChat(getActivity()));
        chatCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
               // Each toggle is saved at once; there is no separate save step.
               settings.setSaveChat(getActivity(), value);
            }
        });

        // The access control card is shown only when settings.isAppAccessControlEnabled() is true.
        if(!settings.isAppAccessControlEnabled())
            accessView.setVisibility(View.GONE);

        // When the URL may not be saved, the whole server URL card is hidden.
        if(!ActivityHelper.canSaveServerUrl(getActivity()))
            serverUrlView.setVisibility(View.GONE);

        ImageButton back = view.findViewById(R.id.btn_img_back);

        // Some layouts may not include a back button, hence the null check.
        if (back != null)
            back.setOnClickListener(this);
    }

    /**
     * Resets the edit field to the saved URL, dropping unsaved typing. It then closes the activity
     * when the pending screen is INIT, and otherwise hands that screen to the navigator.
     */
    public void goBack() {
        EditText url = getActivity().findViewById(R.id.screen_option_settings_urledit);
        url.setText(settings.getServerUrl(getActivity()));
        if(pendingScreen == MainActivity.FragmentType.FRAGMENT_INIT)
            getActivity().finish();
        else
            navigator.navigateTo(pendingScreen);
    }

    /**
     * Accepts only INTRO, DIALER or INIT. Any other value is ignored and the previous pending
     * screen is kept.
     */
    public void setPendingScreen(MainActivity.FragmentType pendingScreen) {
        if(pendingScreen == MainActivity.FragmentType.FRAGMENT_INTRO ||
                pendingScreen == MainActivity.FragmentType.FRAGMENT_DIALER ||
                pendingScreen == MainActivity.FragmentType.FRAGMENT_INIT)
            this.pendingScreen = pendingScreen;
    }

    /**
     * The only button finishes the activity, and the dialog cannot be cancelled, so the user has
     * to leave the screen.
     */
    public final void showRestartDialog() {
        dialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(getResources().getString(R.string.restart_check))
                        .setPrimaryClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getActivity().finish();
                            }
                        })
        .build();

        dialog.setCancelable(false);

        if(getActivity() != null)
            dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Shown for a URL with bad syntax or an unreachable URL. Its button only dismisses it.
     */
    public final void showGoSettingDialog() {
        dialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(getResources().getString(R.string.gosetting_check))
                .setPrimaryClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismissAllowingStateLoss();
                    }
                })
                .build();

        dialog.setCancelable(false);

        if(getActivity() != null)
            dialog.show(getActivity().getSupportFragmentManager(), "");
    }

    private void showProgressDialog() {
        // Creates a new progress dialog on every call and replaces the field, so onPostExecute
        // dismisses the most recent one.
        progressDialog = new JallanorProgressDialogFragment(getActivity(), true);
        progressDialog.setCancelable(false);

        if(getActivity() != null)
            progressDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.screen_option_settings_chatbtn:
                navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_CHAT_LIST);
                return;
            case R.id.screen_option_settings_urlbtn: {
                // A task that is PENDING or RUNNING blocks a new test. An AsyncTask can execute
                // only once, so each test creates a new instance.
                if(urlTask != null && urlTask.getStatus() != AsyncTask.Status.FINISHED)
                    return;

                // Reads the field through the activity's views, as goBack does, rather than
                // through the fragment's view.
                String url = ((EditText)getActivity().findViewById(R.id.screen_option_settings_urledit)).getText().toString();

                if(AnySupportUtils.isValidUrl(url)) {
                    urlTask = new UrlValidationTask();
                    urlTask.execute(url);
                } else {
                    showGoSettingDialog();
                }
                return;
            }
            case R.id.screen_option_settings_urlbtn_default: {
                if(urlTask != null && urlTask.getStatus() != AsyncTask.Status.FINISHED)
                    return;

                // The default URL from resources takes the same validate-then-reach path as typed
                // text.
                String url = getResources().getString(R.string.default_server_url);

                if(AnySupportUtils.isValidUrl(url)) {
                    urlTask = new UrlValidationTask();
                    urlTask.execute(url);
                } else {
                    showGoSettingDialog();
                }
                return;
            }
            case R.id.screen_option_settings_accessbtn:
                navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_APP_ACCESS_CONTROL);
                return;
            case R.id.screen_option_settings_delprogrambtn:
                // In this capture mode the device admin registration is removed before the
                // uninstall request is made.
                if(settings.captureMode == SupportConfig.CaptureMode.SCREEN_CAPTURE_SAMSUNG_ELM_OLD)
                    AnySupportUtils.unregisterDeviceAdmin(getActivity());

                AnySupportUtils.uninstallPackage(getActivity(), getActivity().getPackageName());

                return;
            // break and return have the same effect here, since nothing follows the switch.
            case R.id.btn_img_back:
                goBack();
                break;
        }
    }

    public interface SettingNavigator {
        void navigateTo(MainActivity.FragmentType screen);
    }

    /**
     * An inner, non-static class, so it reaches the fragment's settings, dialogs and isAdded. url
     * carries the argument from the background thread to onPostExecute.
     */
    public class UrlValidationTask extends AsyncTask<String, Integer, Boolean> {
        public String url;

        @Override
        public Boolean doInBackground(String... strings) {
            // Only the first argument is used; each execute call passes exactly one URL.
            url = strings[0];
            return AnySupportUtils.isUrlReachable(url);
        }

        @Override
        public void onPostExecute(Boolean result) {
            // A screen closed or rotated meanwhile has no activity to save with or show dialogs on.
            if(!isAdded())
                return;
            // The progress dialog is dismissed only after the isAdded check passes.
            progressDialog.dismissAllowingStateLoss();

            if(result)  {
                // The URL is saved only after it has been found reachable.
                settings.saveServerUrl(getActivity(), url);
                showRestartDialog();
            } else
                showGoSettingDialog();
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread before doInBackground, so the progress dialog is already up
            // while the check runs.
            showProgressDialog();
            super.onPreExecute();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement SettingNavigator.
        navigator = (SettingNavigator)getActivity();
    }
}
