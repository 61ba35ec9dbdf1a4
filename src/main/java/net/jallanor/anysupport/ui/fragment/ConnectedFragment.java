/*
 * Shows a non-cancelable connected dialog the first time the fragment starts, then finishes the
 * host activity. Both the dialog's OK button and finishRunnable end the activity. handler posts
 * finishRunnable after 5000 ms unless app access control is on and shouldRetry agrees, and onStop
 * removes it. When the usage-access route is taken, usageAccessLauncher opens the system usage
 * access screen. Its result either finishes the activity or shows an error dialog, whose cancel
 * button finishes it and calls endSession on the host. The host activity must implement
 * MainFragment.MainNavigator.
 */
package net.jallanor.anysupport.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.JallanorConnectedDialogFragment;
import net.jallanor.anysupportMobile.R;

import unnamed.SupportConfig;
import unnamed.UsageAccessChecker;

public class ConnectedFragment extends Fragment {
    public JallanorConnectedDialogFragment connectedDialog;
    public AnySupportCustomDialogFragment customDialog;
    public MainFragment.MainNavigator listener;
    public boolean connectedDialogShown = false;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. The launch happens later, from openUsageAccessSettings.
     */
    public ActivityResultLauncher<Intent> usageAccessLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The returned result code is not used. Access is checked again instead: if
                    // granted, the activity finishes; otherwise the error dialog shows the failure
                    // text.
                    if (UsageAccessChecker.isUsageAccessGranted(ConnectedFragment.this.getActivity())) {
                        ConnectedFragment.this.getActivity().finish();
                    } else {
                        showErrorDialog(ConnectedFragment.this.getResources().getString(R.string.dialog_single_fail_usage_stats_permissions));
                    }
                }
            });

    public final boolean shouldRetry() {
        return false;
    }


    public final void openUsageAccessSettings() {
        // Does nothing when access is already granted. The package URI points the settings screen
        // at this app.
        if (UsageAccessChecker.isUsageAccessGranted(getActivity()) == false) {
            Uri uri = Uri.parse("package:" + getActivity().getPackageName());
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, uri);
            usageAccessLauncher.launch(intent);
        }
    }

    public final void showErrorDialog(String message) {
        customDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(message)
                .setPrimaryButton(getResources().getString(R.string.dialog_single_retry_permissions), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissed allowing state loss, so the click still works after the
                        // activity has saved its state.
                        customDialog.dismissAllowingStateLoss();
                        if (shouldRetry()) {
                            openUsageAccessSettings();
                        }
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The finish is requested before endSession is called. endSession is
                        // skipped when no listener is attached.
                        getActivity().finish();
                        if (listener != null) {
                            listener.endSession();
                        }
                    }
                })
                .build();
        // Not closed by back press or an outside touch, so one of its two buttons must be used.
        customDialog.setCancelable(false);
        if (getActivity() != null) {
            customDialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    public final void showConnectedDialog() {
        // Read once here. The OK listener and the timer check below both use this captured value.
        boolean appAccessControlEnabled = SupportConfig.getInstance().isAppAccessControlEnabled();
        connectedDialog = new JallanorConnectedDialogFragment();
        connectedDialog.setCancelable(false);
        connectedDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectedDialog.dismissAllowingStateLoss();
                if (appAccessControlEnabled && shouldRetry()) {
                    openUsageAccessSettings();
                } else {
                    getActivity().finish();
                }
            }
        });
        if (getActivity() != null) {
            connectedDialog.show(getActivity().getSupportFragmentManager(), "");
        }
        // Set before the timer so a later onStart does not show a second dialog.
        connectedDialogShown = true;
        // The timer is posted only when no usage-access retry is planned. onStop removes it, so a
        // stopped screen is not finished by it.
        if (!appAccessControlEnabled || !shouldRetry()) {
            handler.postDelayed(finishRunnable, 5000);
        }
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_dialer, container, false);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement
        // MainFragment.MainNavigator.
        listener = (MainFragment.MainNavigator) activity;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The guard keeps a second start from stacking dialogs. The timer is not posted again
        // either, so one removed by onStop stays cancelled.
        if (!connectedDialogShown) {
            showConnectedDialog();
        }
    }

    @Override
    public void onStop() {
        handler.removeCallbacks(finishRunnable);
        super.onStop();
    }

    public Handler handler = new Handler();
    /**
     * Closes the connected dialog, if one was built, before finishing the activity.
     */
    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // 딜레이 후 실행할 코드
            if (connectedDialog != null) {
                connectedDialog.dismissAllowingStateLoss();
            }
            getActivity().finish();
        }
    };
}
