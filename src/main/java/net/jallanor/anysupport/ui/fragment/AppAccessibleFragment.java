/*
 * Shows the apps held as allowed in an AccessibleAppStore in a ListView, after passing them
 * through AppAccessController.removeUninstalledApps, and offers a button that clears the store and
 * the list together. onViewCreated creates the store before setupViews reads it, and both buttons
 * reach their actions through onClick. The host activity must implement BackListener, because
 * onAttach casts it.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.jallanor.anysupportMobile.R;

import unnamed.AccessibleAppAdapter;
import unnamed.AccessibleAppStore;
import unnamed.ActivityHelper;
import unnamed.AppAccessController;

public class AppAccessibleFragment extends Fragment implements View.OnClickListener {

    public AccessibleAppStore accessibleAppStore;
    public AccessibleAppAdapter adapter;
    public ListView appListView;
    public BackListener backListener;

    public interface BackListener {
        void onBack();
    }

    /**
     * Acts only when the filtered list has at least one entry. For example, two stored entries
     * that both come back filtered out leave the store and the list untouched.
     */
    public final void liftAll() {
        ArrayList data = new ArrayList<>();
        data.addAll(accessibleAppStore.getAllowed());
        data = AppAccessController.removeUninstalledApps(getActivity(), data);
        if (data.size() > 0) {
            // The store is emptied before the adapter is cleared and notified, so the rows
            // disappear at once and the new adapter below starts from the cleared store.
            accessibleAppStore.deleteAll();
            accessibleAppStore.reset();
            adapter.clearItems();
            adapter.notifyDataSetChanged();
            // The list is read again from the store, which is empty now.
            adapter = new AccessibleAppAdapter(getActivity(), R.layout.row_accessible_app, accessibleAppStore.getAllowed());
            appListView.setAdapter(adapter);
        }
    }

    public final void setupViews() {
        // The list and the button are found through the activity, so the fragment's view must
        // already be attached, as it is once onViewCreated runs.
        appListView = (ListView) getActivity().findViewById(R.id.appListView);
        ArrayList data = new ArrayList<>();
        data.addAll(accessibleAppStore.getAllowed());
        data = AppAccessController.removeUninstalledApps(getActivity(), data);
        adapter = new AccessibleAppAdapter(getActivity(), R.layout.row_accessible_app, data);
        appListView.setAdapter(adapter);

        Button btn_liftAll = getActivity().findViewById(R.id.btn_liftAll);
        btn_liftAll.setOnClickListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_accessible_app, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActivityHelper.applyWindowSettings(getActivity());
        ActivityHelper.applyDisplaySettings(getActivity());

        ImageButton btnBack = view.findViewById(R.id.btn_img_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(this);
        }

        // Built before setupViews because setupViews and liftAll both read it. A new store is made
        // each time the view is created.
        this.accessibleAppStore = new AccessibleAppStore(getActivity());

        setupViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_img_back) {
            handleBack();
        } else if (id == R.id.btn_liftAll) {
            liftAll();
        }
    }


    public void handleBack() {
        backListener.onBack();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement BackListener.
        // handleBack relies on this field being set.
        backListener = (BackListener) getActivity();
    }

}
