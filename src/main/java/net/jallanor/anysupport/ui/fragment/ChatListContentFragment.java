/*
 * Shows one stored conversation read-only. onViewCreated turns each ChatMessage in historyItems
 * into a row whose layout depends on its type, and each row scrolls the view to the end.
 * historyItems must be supplied through setHistoryItems before the view is created, because
 * onViewCreated iterates it without a check. The back button hands control to the host activity,
 * which onAttach requires to implement BackListener. onClick also opens the default server URL for
 * the web info button.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.jallanor.anysupportMobile.R;

import unnamed.ChatMessage;
import unnamed.ChatSession;

public class ChatListContentFragment extends Fragment implements View.OnClickListener{
    public LayoutInflater inflater = null;
    public LinearLayout messageContainer = null;
    public ScrollView scrollView = null;
    public ArrayList historyItems;
    public String chatTitle;
    public BackListener backListener;

    public interface BackListener {
        void onBack();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_chat_content, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the view is recreated these fields still hold the previous view's container. Its
        // rows are removed before the new container replaces it.
        if (messageContainer != null) {
            messageContainer.removeAllViews();
        }
        inflater = LayoutInflater.from(getActivity());
        messageContainer = (LinearLayout) view.findViewById(R.id.layout_chat_window);
        scrollView = (ScrollView) view.findViewById(R.id.scroll_chat);

        ImageButton btnBack = view.findViewById(R.id.btn_img_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(this);
        }

        // Each message yields at most one row, in list order. An empty list leaves the window
        // blank.
        for (int i = 0; i < historyItems.size(); i++) {
            addMessageRow(((ChatMessage)historyItems.get(i)).getText(), ((ChatMessage)historyItems.get(i)).getTime(), ((ChatMessage)historyItems.get(i)).getType());
        }
    }

    /**
     * Rows are inflated with no parent, so the root's layout attributes are not applied and the
     * container supplies default layout parameters. Unknown types add no row.
     */
    public void addMessageRow(String chatMsg, String chatTime, int type) {
        RelativeLayout rl_his;
        TextView tv_msg;
        TextView tv_time;
        switch (type) {
            case ChatSession.TYPE_LOG: // log
                rl_his = (RelativeLayout) inflater.inflate(R.layout.message_row_log, null);
                tv_msg = (TextView) rl_his.findViewById(R.id.text_chat_message);
                tv_time = (TextView) rl_his.findViewById(R.id.text_chat_time);
                tv_msg.setText(chatMsg);
                tv_time.setText(chatTime);
                messageContainer.addView(rl_his);
                break;
            case ChatSession.TYPE_RECEIVED: // recv
                rl_his = (RelativeLayout) inflater.inflate(R.layout.message_row_receive, null);
                tv_msg = (TextView) rl_his.findViewById(R.id.text_chat_message);
                tv_time = (TextView) rl_his.findViewById(R.id.text_chat_time);
                tv_msg.setText(chatMsg);
                tv_time.setText(chatTime);
                messageContainer.addView(rl_his);
                break;
            case ChatSession.TYPE_SENT: // send
                rl_his = (RelativeLayout) inflater.inflate(R.layout.message_row_send, null);
                tv_msg = (TextView) rl_his.findViewById(R.id.text_chat_message);
                tv_time = (TextView) rl_his.findViewById(R.id.text_chat_time);
                tv_msg.setText(chatMsg);
                tv_time.setText(chatTime);
                messageContainer.addView(rl_his);
                break;
            case ChatSession.TYPE_AGENT: // admin
                rl_his = (RelativeLayout) inflater.inflate(R.layout.message_row_agent, null);
                tv_msg = (TextView) rl_his.findViewById(R.id.text_chat_message);
                tv_time = (TextView) rl_his.findViewById(R.id.text_chat_time);
                tv_msg.setText(chatMsg);
                tv_time.setText(chatTime);
                messageContainer.addView(rl_his);
                break;
            default:
                break;
        }
        // Posted so the scroll happens after layout, once the rows have height. Each added row
        // queues one scroll.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_img_back) {
            onBack();
        } else if (id == R.id.button_option_info_web) {
            // Opens the default server URL through ACTION_VIEW; nothing opens if nothing on the
            // device handles it.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.default_server_url))));
            } catch (ActivityNotFoundException anf) {
                // No app can open the link: nothing opens.
            }
        }
    }

    public void onBack() {
        backListener.onBack();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement BackListener.
        backListener = (BackListener) getActivity();
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to it appear the
     * next time the view is built.
     */
    public void setHistoryItems(ArrayList historyItems) {
        this.historyItems = historyItems;
    }

    public void setChatTitle(String title) {
        this.chatTitle = title;
    }

}
