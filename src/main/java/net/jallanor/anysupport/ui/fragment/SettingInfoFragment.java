/*
 * Shows an info screen with the main and addon signature strings from SupportConfig and a button
 * that opens the website URL resource in an external app. Back taps go to the host activity's
 * onBack, so the host must implement SettingInfoListener, which onAttach casts.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;
import unnamed.SupportConfig;

public class SettingInfoFragment extends Fragment implements View.OnClickListener {

    public SettingInfoListener listener;
    public SupportConfig settings = SupportConfig.getInstance();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_option_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ActivityHelper.applyWindowSettings(getActivity());
        ActivityHelper.applyDisplaySettings(getActivity());

        TextView appVer = view.findViewById(R.id.screen_option_info_appver);
        TextView addonVer = view.findViewById(R.id.screen_option_info_addonver);
        Button webBtn = view.findViewById(R.id.button_option_info_web);

        webBtn.setOnClickListener(this);

        // Both texts come from SupportConfig, which is given the activity to read them.
        appVer.setText(settings.getMainSignature(getActivity()));
        addonVer.setText(settings.getAddonSignature(getActivity()));

        final ImageButton back = view.findViewById(R.id.btn_img_back);

        // The back button may be missing from the layout, so the listener is attached only when it
        // exists.
        if (back != null)
            back.setOnClickListener(this);
    }

    /**
     * Leaves the return navigation entirely to the host activity.
     */
    public void goBack() { listener.onBack(); }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement SettingInfoListener.
        listener = (SettingInfoListener)getActivity();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_option_info_web:
                // Opens the URL in whatever app handles ACTION_VIEW; nothing opens if no app can.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_url)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException anf) {
                    // No app can open the link: nothing opens.
                }
                return;
            // Handles the header back button the same way as the public goBack.
            case R.id.btn_img_back:
                goBack();
                break;
        }
    }

    public interface SettingInfoListener {
        void onBack();
    }
}
