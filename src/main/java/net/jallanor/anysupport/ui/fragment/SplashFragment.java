/*
 * Gates the move to FRAGMENT_INIT on permissions. waitForService blocks until onAttach has set the
 * navigator and the attached flag. It then checks runtime permissions, whose set depends on
 * whether the API level is 33 or higher, and then the overlay permission. Any step that has to ask
 * the system returns false, and the chain resumes in that launcher's callback, which repeats the
 * remaining checks before navigating. Any denial opens a retry dialog: retry restarts the chain
 * and cancel finishes the activity. The host activity must implement SplashNavigator.
 */
package net.jallanor.anysupport.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;
import unnamed.Logger;
import unnamed.UsageAccessChecker;

public class SplashFragment extends Fragment {
    public SplashNavigator navigator;
    public AnySupportCustomDialogFragment dialog;

    public boolean initialized = false;
    /**
     * Serves as both the monitor and the flag between onAttach and waitForService. It is created
     * in the constructor.
     */
    public AtomicBoolean attached;

    /**
     * AndroidX requires launchers to be registered before the fragment reaches CREATED, so they
     * are registered as field initializers at construction time.
     */
    public ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), map -> {
        onPermissionsResult(map);
    });

    public final ActivityResultLauncher overlayLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onOverlayResult(result);
    });

    public final ActivityResultLauncher usageStatsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        onUsageStatsResult(result);
    });

    public SplashFragment() {
        super();
        attached = new AtomicBoolean();
    }

    /**
     * Permission set requested below API 33.
     */
    public final static String[] legacyPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Used from API 33 on, where POST_NOTIFICATIONS exists as a runtime permission and the storage
     * permissions are not requested.
     */
    public final static String[] apiThirtyThreePermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen from an integer resource, not from the device's current
        // orientation.
        if(getResources().getInteger(R.integer.screenOrientation)
                == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            return inflater.inflate(R.layout.screen_splash_land, container, false);
        else
            return inflater.inflate(R.layout.screen_splash, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActivityHelper.applyWindowSettings(getActivity());
        ActivityHelper.applyDisplaySettings(getActivity());
    }

    @Override
    public void onDestroyView() {
        // dismiss throws once state has been saved, so the code falls back to
        // dismissAllowingStateLoss. Clearing the field lets showRetryDialog build a fresh dialog
        // later.
        try {
            if (dialog != null) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    dialog.dismissAllowingStateLoss();
                }
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroyView();
    }

    /**
     * Returns true when nothing is missing and false after launching a request, whose answer
     * arrives in onPermissionsResult. It also returns true if the activity is already destroyed or
     * any exception occurs, so the caller goes on to the overlay check.
     */
    public boolean checkPermissions(Activity parent, int reqCode) {
        try {
            String[] requiredPerms = filterMissingPermissions(parent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? apiThirtyThreePermissions : legacyPermissions));

            if (requiredPerms.length > 0 && !parent.isDestroyed()) {
                permissionLauncher.launch(requiredPerms);
                return false;
            }

            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return true;
        }
    }

    /**
     * Below API 23 the permission is granted at install, so the method returns true. A null
     * activity gives false. When the permission is missing, the settings screen opens and the
     * answer arrives in onOverlayResult.
     */
    public boolean checkOverlayPermission(Activity parent, int reqCode) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(parent == null)
                return false;

            if(!Settings.canDrawOverlays(parent)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse( "package:" + parent.getPackageName()));
                overlayLauncher.launch(intent);

                return false;
            }

            return true;
        }

        return true;
    }

    /**
     * Example: on API 33 with READ_PHONE_STATE granted and POST_NOTIFICATIONS not, the result is
     * just POST_NOTIFICATIONS. A null context gives an empty array, which checkPermissions treats
     * as nothing to ask.
     */
    public static String[] filterMissingPermissions(Context context, String... values) {
        List<String> permissions = new ArrayList<>();

        if(context == null)
            return permissions.toArray(new String[0]);

        for(String value : values) {
            if(ActivityCompat.checkSelfPermission(context, value) != PackageManager.PERMISSION_GRANTED)
                permissions.add(value);
        }

        String result[] = new String[permissions.size()];
        permissions.toArray(result);

        return result;
    }

    /**
     * One denied entry is enough to show the error and stop. An empty map goes straight to the
     * overlay check.
     */
    public final void onPermissionsResult(Map<String, Boolean> result) {
        for (String key: result.keySet()) {
            if (!result.get(key)) {
                showError(getResources().getString(R.string.dialog_single_fail_permissions));
                return;
            }
        }

        if(checkOverlayPermission(getActivity(), 2)) {
            navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_INIT);
        }
    }

    /**
     * The result code is ignored and the actual permission state is checked again. When it is
     * granted, the inner check returns true and navigation happens immediately.
     */
    public final void onOverlayResult(ActivityResult result) {
        if(Settings.canDrawOverlays(getActivity())) {
            if(checkOverlayPermission(getActivity(), 2))
                navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_INIT);
        }
        else
            showError(getResources().getString(R.string.dialog_single_fail_overlay_permissions));
    }

    /**
     * Applies the same re-check to usage access. The overlay check still has to pass before INIT
     * is reached.
     */
    public final void onUsageStatsResult(ActivityResult result) {
        if(UsageAccessChecker.isUsageAccessGranted(getActivity())) {
            if(checkOverlayPermission(getActivity(), 2))
                navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_INIT);
        }
        else
            showError(getResources().getString(R.string.dialog_single_fail_usage_stats_permissions));
    }

    /**
     * Blocks the calling thread until onAttach has run. onAttach is called on the main thread, so
     * waiting here on that thread before attachment would never be woken.
     */
    public void waitForService() {
        synchronized (attached) {
            // The loop re-tests the flag, so a wakeup that happens before the flag is set goes
            // back to waiting.
            while(!attached.get()) {
                try {
                    attached.wait();
                } catch(InterruptedException e) {
                    Logger.d("AnySupport", String.format("[Main] Service Connect Wait <error : %s>", e.toString()));
                    getActivity().finish();
                    break;
                }
            }
        }

        // Runtime permissions come before the overlay check. A false result from either means its
        // launcher callback continues the chain.
        if(checkPermissions(getActivity(), 1)) {
            if(checkOverlayPermission(getActivity(), 2))
                navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_INIT);
        }
    }

    /**
     * Only one retry dialog exists at a time. While it is showing, a later error message is
     * dropped.
     */
    private void showRetryDialog(String output) {
        if(dialog == null) {
            dialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                    .setMessage(output)
                    .setPrimaryButton(getResources().getString(R.string.dialog_single_retry_permissions), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        dialog.dismissAllowingStateLoss();

                        if(checkPermissions(getActivity(), 1)) {
                            if(checkOverlayPermission(getActivity(), 2))
                                navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_INIT);
                        }

                        // Failures from the new checks arrive later through launcher callbacks. By
                        // then this field is null again, so they can open a new dialog.
                        dialog = null;
                        }
                    })
                    .setCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog = null;
                            // Cancel gives up on permissions and closes the activity.
                            getActivity().finish();
                        }
                    })
                    .build();

            dialog.setCancelable(false);
            if(getActivity() != null)
                dialog.show(getActivity().getSupportFragmentManager(), "");
        }
    }

    public void showError(String output) {
        showRetryDialog(output);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The launchers above deliver their results to onOverlayResult and onUsageStatsResult, not here.
        if(requestCode == 2) {
            // Request code 2 matches the overlay check. Unlike onOverlayResult, this branch
            // navigates without repeating the check.
            if(Settings.canDrawOverlays(getActivity())) {
                navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_INIT);
            }
            else
                showError(getResources().getString(R.string.dialog_single_fail_overlay_permissions));
        }
        else if(requestCode == 3) {
            // Request code 3 handles usage access and navigates without checking overlay
            // permission.
            if(UsageAccessChecker.isUsageAccessGranted(getActivity())) {
				navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_INIT);
            } else
                showError(getResources().getString(R.string.dialog_single_fail_usage_stats_permissions));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The navigator is set inside the lock before the flag, so a woken waitForService always
        // finds it assigned.
        synchronized (attached) {
            navigator = (SplashNavigator) getActivity();
            attached.set(true);
            attached.notifyAll();
        }
    }

    public interface SplashNavigator {
        void navigateTo(MainActivity.FragmentType screen);
    }
}
