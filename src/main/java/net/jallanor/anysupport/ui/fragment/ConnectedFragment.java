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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.JallanorConnectedDialogFragment;
import net.jallanor.anysupportMobile.R;

import unnamed.F0;
import unnamed.G0;
import unnamed.J0;
import unnamed.K0;
import unnamed.SupportConfig;
import unnamed.UsageAccessChecker;

/**
 * Shown once connected. It displays a dialog and finishes the host activity, either when OK is
 * pressed or after a timer.
 */
public class ConnectedFragment extends Fragment {
    public JallanorConnectedDialogFragment connectedDialog;
    public AnySupportCustomDialogFragment customDialog;
    public MainFragment.MainNavigator listener;
    public boolean permissionRequested = false;
    /**
     * On return from usage-access settings: if access is now granted, the activity finishes;
     * otherwise an error dialog is shown.
     */
    public K0<Intent> usageAccessLauncher =
            u1(new J0(), new G0<F0>() {
                @Override
                public void a(F0 result) {
                    if (UsageAccessChecker.isUsageAccessGranted(ConnectedFragment.this.o())) {
                        ConnectedFragment.this.o().finish();
                    } else {
                        showErrorDialog(ConnectedFragment.this.Q().getString(R.string.dialog_single_fail_usage_stats_permissions));
                    }
                }
            });

    /**
     * Returns false, so the retry branches fall through: OK finishes the activity, and the
     * auto-finish timer is always posted.
     */
    public final boolean shouldRetry() {
        return false;
    }


    /**
     * Does nothing if usage access is already granted. The package: URI points the settings screen
     * at this app's own entry.
     */
    public final void openUsageAccessSettings() {
        if (UsageAccessChecker.isUsageAccessGranted(o()) == false) {
            Uri uri = Uri.parse("package:" + o().getPackageName());
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, uri);
            usageAccessLauncher.a(intent);
        }
    }

    public final void showErrorDialog(String message) {
        customDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                .setMessage(message)
                .setPrimaryButton(Q().getString(R.string.dialog_single_retry_permissions), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        customDialog.R1();
                        if (shouldRetry()) {
                            openUsageAccessSettings();
                        }
                    }
                })
                .setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Finishes the activity, then ends the session only if a navigator was
                        // attached.
                        o().finish();
                        if (listener != null) {
                            listener.endSession();
                        }
                    }
                })
                .build();
        customDialog.b2(false);
        // Shown only while the fragment still has a host activity.
        if (o() != null) {
            customDialog.e2(o().a0(), "");
        }
    }

    public final void showConnectedDialog() {
        boolean useNotification = SupportConfig.getInstance().isBit8Set();
        connectedDialog = new JallanorConnectedDialogFragment();
        connectedDialog.b2(false);
        connectedDialog.setOkListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectedDialog.R1();
                if (useNotification && shouldRetry()) {
                    openUsageAccessSettings();
                } else {
                    o().finish();
                }
            }
        });
        if (o() != null) {
            connectedDialog.e2(o().a0(), "");
        }
        // Set before the timer so a later R0 does not show a second dialog.
        permissionRequested = true;
        if (!useNotification || !shouldRetry()) {
            // Auto-closes after 5000 ms, which is 5 seconds.
            handler.postDelayed(finishRunnable, 5000);
        }
    }
    @Override
    public void o0(@Nullable Bundle savedInstanceState) {
        super.o0(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_dialer, container, false);
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The host activity must implement MainFragment.MainNavigator.
        listener = (MainFragment.MainNavigator) activity;
    }

    @Override
    public void R0() {
        super.R0();
        if (!permissionRequested) {
            showConnectedDialog();
        }
    }

    @Override
    public void S0() {
        // Removes the pending auto-finish so it cannot run after this point.
        handler.removeCallbacks(finishRunnable);
        super.S0();
    }

    public Handler handler = new Handler();
    /**
     * Dismisses the connected dialog if one exists, then finishes the host activity.
     */
    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // 딜레이 후 실행할 코드
            if (connectedDialog != null) {
                connectedDialog.R1();
            }
            o().finish();
        }
    };
}
