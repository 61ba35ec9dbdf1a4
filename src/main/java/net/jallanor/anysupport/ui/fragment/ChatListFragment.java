/*
 * Lists saved conversations from a ChatHistory store and opens one when tapped, passing its
 * messages and title to the host activity through ChatListListener.openChat. A delete-all button
 * empties the store and the on-screen list. The back button asks the host to show the settings
 * screen. onViewCreated creates the store before setupList reads it. A failure while building the
 * list is only logged, and the buttons are still wired after it.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import unnamed.ActivityHelper;
import unnamed.ChatHistory;
import unnamed.ChatListAdapter;
import unnamed.ChatListItem;
import unnamed.Logger;

public class ChatListFragment extends Fragment implements View.OnClickListener{
    public ChatHistory chatListStore;
    public ListView chatListView;
    public ChatListAdapter adapter;
    public ChatListListener listener;

    public interface ChatListListener {
        void navigateTo(MainActivity.FragmentType type);
        void openChat(ArrayList items, String title);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_chat_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ActivityHelper.applyWindowSettings(getActivity());
        ActivityHelper.applyDisplaySettings(getActivity());
        this.chatListStore = new ChatHistory(getActivity());
        try {
            setupList();
        } catch (Exception e) {
            Logger.log("AnySupport", String.format("[Main] initChatList <error : %s>", e.toString()));
        }
        Button btnDeleteAll = (Button) view.findViewById(R.id.btn_deleteAll);
        if (btnDeleteAll != null) {
            btnDeleteAll.setOnClickListener(this);
        }
        ImageButton btnBack = view.findViewById(R.id.btn_img_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(this);
        }
    }
    public void setupList() {
        // Found through the activity, so the fragment's view must already be attached.
        this.chatListView = (ListView) getActivity().findViewById(R.id.chatListView);
        ArrayList<ChatListItem> data = new ArrayList<>();
        data.addAll(this.chatListStore.getChatList());
        this.adapter = new ChatListAdapter(getActivity(), R.layout.row_chat_list, data);
        this.chatListView.setAdapter(adapter);
        // The clicked position indexes data, the list captured here, and that item's id loads the
        // conversation's messages from the store. For example, tapping the third row opens the
        // messages for the id of data.get(2).
        this.chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                int lstKey = data.get(position).getId();
                String title = data.get(position).getTitle();
                ArrayList items = chatListStore.getMessages(lstKey);
                listener.openChat(items, title);
            }
        });
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The store is emptied before the adapter, so the screen matches the store afterwards.
        if (id == R.id.btn_deleteAll) {
            chatListStore.deleteAll();
            this.adapter.clear();
            this.adapter.notifyDataSetChanged();
        } else if (id == R.id.btn_img_back) {
            navigateToSettings();
        }
    }

    public void navigateToSettings() {
        listener.navigateTo(MainActivity.FragmentType.FRAGMENT_SETTING);
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement ChatListListener.
        listener = (ChatListListener) getActivity();
    }
}
