/*
 * Runs the intro screen: its start button shows a voice-phishing warning, and its drawer menu
 * opens a help page or switches to the settings and version-info screens. Confirming the warning
 * goes straight to the dialer screen, unless the universal add-on is configured and the
 * accessibility service is off. In that case a broadcast receiver is registered and the add-on's
 * activity is launched through a result launcher. When the add-on returns, the accessibility state
 * decides between the dialer and a retry dialog. The launcher is created in onCreate, and both it
 * and the receiver are released in onDestroy.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import net.jallanor.anysupport.ui.AnySupportCustomDialogFragment;
import net.jallanor.anysupport.ui.AnySupportWarningDialogFragment;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import unnamed.AnySupportUtils;
import unnamed.SupportConfig;

public class IntroFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host activity; every screen switch in this class goes through it.
     */
    public Navigator navigator;
    /**
     * Non-null only while the permission dialog exists; showPermissionDialog checks it so repeated
     * calls don't stack a second copy.
     */
    public AnySupportCustomDialogFragment customDialog;
    /**
     * Non-null while the warning dialog exists, so a second tap on the start button does nothing
     * until OK clears it.
     */
    public AnySupportWarningDialogFragment warningDialog;
    /**
     * Null means no receiver is registered on the activity; register and unregister keep at most
     * one instance alive.
     */
    public BroadcastReceiver accessReceiver = null;
    public DrawerLayout drawerLayout;
    /**
     * Created in onCreate and unregistered in onDestroy; openAddOn launches the add-on through it.
     */
    public ActivityResultLauncher addOnLauncher = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The object returned by getActivity() must implement Navigator, or this cast throws
        // ClassCastException.
        navigator = (Navigator) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button startButton = view.findViewById(R.id.intro_btn_ok);
        Button menuButton = view.findViewById(R.id.btn_menu);
        startButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        NavigationView navView = view.findViewById(R.id.nav_view);
        // The drawer views are null-checked one by one, so a layout without them still works with
        // just the start and menu buttons.
        if (navView != null) navView.setVisibility(View.VISIBLE);

        // May be null; every drawer call in this class checks it first.
        drawerLayout = view.findViewById(R.id.drawer_layout);

        // Add clicks for menu items (LinearLayout containers)
        LinearLayout menuHelp = view.findViewById(R.id.menu_item_help);
        if (menuHelp != null) menuHelp.setOnClickListener(this);

        LinearLayout menuVersion = view.findViewById(R.id.menu_item_version);
        if (menuVersion != null) menuVersion.setOnClickListener(this);

        LinearLayout menuSettings = view.findViewById(R.id.menu_item_settings);
        if (menuSettings != null) menuSettings.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.intro_btn_ok) {
            showWarningDialog();
        } else if (id == R.id.btn_menu) {
            openDrawer();
        } else if (id == R.id.menu_item_help) {
            Intent browser = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.help_url)));
            try {
                startActivity(browser);
            } catch (ActivityNotFoundException anf) {
                // No app can open the link: nothing opens.
            }
            // The drawer closes whether or not a browser opened the help link.
            if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.menu_item_version) {
            navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_SETTING_INFO);
            if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START);
        } else if (id == R.id.menu_item_settings) {
            navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_SETTING);
            if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private void openDrawer() {
        // Guard keeps a second tap on the menu button from reissuing the open call.
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AndroidX requires registerForActivityResult before the fragment reaches STARTED, so
        // registering it later, from a click, would throw IllegalStateException.
        initAddOnLauncher();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered on the activity, so it must be removed here or it would
        // outlive this fragment.
        releaseAddOnLauncher();
        unregisterAccessibilityReceiver();
    }

    public final void initAddOnLauncher() {
        // The null check makes this idempotent, so it is safe to call more than once.
        if (addOnLauncher == null) {
            addOnLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleAddOnResult(result));
        }
    }

    public final void releaseAddOnLauncher() {
        if (addOnLauncher != null) {
            addOnLauncher.unregister();
            addOnLauncher = null;
        }
    }

    public final void registerAccessibilityReceiver() {
        // Any failure while building or registering the receiver is only logged; the add-on is
        // still launched afterwards.
        try {
            if (accessReceiver == null) {
                accessReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().equals("net.jallanor.anysupport.addon.ACCESSIBILITY_SERVICE_CONNECTED")) {
                            // The connection broadcast alone is not trusted. The service state is
                            // checked again, and only if it is on is MainActivity brought forward.
                            // CLEAR_TOP with SINGLE_TOP reuses the existing instance and clears
                            // activities above it instead of starting a new copy.
                            if (AnySupportUtils.isAccessibilityServiceEnabled(getActivity())) {
                                Intent connectIntent = new Intent(getActivity(), MainActivity.class);
                                connectIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(connectIntent);
                            }
                        }
                    }
                };

                IntentFilter filter = new IntentFilter();
                filter.addAction("net.jallanor.anysupport.addon.ACCESSIBILITY_SERVICE_CONNECTED");

                // The broadcast comes from the add-on app, so the receiver has to be exported
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    getActivity().registerReceiver(accessReceiver, filter, Context.RECEIVER_EXPORTED);
                } else {
                    getActivity().registerReceiver(accessReceiver, filter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void unregisterAccessibilityReceiver() {
        if (accessReceiver != null) {
            try {
                // Unregistering a receiver the activity doesn't hold throws
                // IllegalArgumentException; it is caught, and the field is cleared either way so
                // the next register creates a fresh receiver.
                getActivity().unregisterReceiver(accessReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            accessReceiver = null;
        }
    }

    /**
     * The first back press closes an open drawer; the next one finishes the host activity.
     */
    public void handleBackPress() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            getActivity().finish();
        }
    }

    /**
     * The result code is ignored: only whether the accessibility service is now enabled decides.
     * For example, a user who backs out of the add-on without enabling it gets the permission
     * dialog.
     */
    public final void handleAddOnResult(ActivityResult result) {
        if (AnySupportUtils.isAccessibilityServiceEnabled(getActivity())) {
            navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_DIALER);
        } else {
            showPermissionDialog(getResources().getString(R.string.dialog_single_fail_accessibility_permissions));
        }
    }

    /**
     * Not cancelable, so only OK leaves it. The detail button opens the phishing page and keeps
     * the dialog up.
     */
    public final void showWarningDialog() {
        if (warningDialog == null) {
            warningDialog = new AnySupportWarningDialogFragment.Builder()
                    .setDetailButton(getResources().getString(R.string.dialog_btn_detail), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = getResources().getString(R.string.msg_content_voice_phishing_url);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            // resolveActivity avoids ActivityNotFoundException: with no app for
                            // the link, the tap does nothing.
                            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                startActivity(intent);
                            }
                        }
                    })
                    .setOkButton(getResources().getString(R.string.dialog_btn_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            warningDialog.dismissAllowingStateLoss();
                            // Cleared so the next start tap builds a fresh dialog.
                            warningDialog = null;
                            if (SupportConfig.getInstance().isUniversalAddon() && !AnySupportUtils.isAccessibilityServiceEnabled(getActivity())) {
                                // The receiver is registered before the add-on opens, so the
                                // connection broadcast sent while the user is in the add-on is not
                                // missed.
                                registerAccessibilityReceiver();
                                openAddOn();
                            } else {
                                navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_DIALER);
                            }
                        }
                    }).build();
            warningDialog.setCancelable(false);
            // The dialog is shown only while the fragment has an activity.
            if (getActivity() != null) {
                warningDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Offered after the add-on returns without accessibility: OK proceeds to the dialer anyway,
     * while retry reopens the add-on.
     */
    private void showPermissionDialog(String message) {
        if (customDialog == null) {
            customDialog = new AnySupportCustomDialogFragment.CustomDialogBuilder()
                    .setMessage(message)
                    .setPrimaryButton(getResources().getString(R.string.dialog_btn_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismissAllowingStateLoss();
                            navigator.navigateTo(MainActivity.FragmentType.FRAGMENT_DIALER);
                            customDialog = null;
                        }
                    })
                    .setCancelButton(getResources().getString(R.string.dialog_single_retry_permissions), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            customDialog.dismissAllowingStateLoss();
                            openAddOn();
                            customDialog = null;
                        }
                    })
                    .build();
            customDialog.setCancelable(false);
            if (getActivity() != null) {
                customDialog.show(getActivity().getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Tries the add-on's activity by explicit component. If it isn't installed,
     * ActivityNotFoundException falls back to the store app's page for the package, then to the
     * web store page. The outer catch logs any other failure, including the web fallback finding
     * no browser.
     */
    public final void openAddOn() {
        try {
            try {
                Intent intent = new Intent();
                intent.setClassName(SupportConfig.UNIVERSAL_ADDON_PACKAGE, "net.jallanor.anysupport.AddOnActivity");
                addOnLauncher.launch(intent);
            } catch (ActivityNotFoundException anf) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + SupportConfig.UNIVERSAL_ADDON_PACKAGE)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + SupportConfig.UNIVERSAL_ADDON_PACKAGE)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public enum IntroMenuItem {
        MENU_ITEM_HELP, MENU_ITEM_SETTING, MENU_ITEM_VER_INFO
    }

    /**
     * Implemented by the host activity, which onAttach casts to this type.
     */
    public interface Navigator {
        void navigateTo(MainActivity.FragmentType dst);
    }
}
