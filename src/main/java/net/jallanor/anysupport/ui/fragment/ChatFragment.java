/*
 * Shows the shared chat session as a column of message rows inside a scroll view and lets the user
 * send new text. On view creation it replays the session's stored messages through addMessageRow.
 * Later rows come from ChatMessageListener callbacks or from the send button, and every row path
 * ends with a scroll to the bottom. The SupportConfig singleton supplies the chatSession that the
 * fragment reads, writes and registers on. The host activity must implement NavigationListener so
 * the back button can work.
 */
package net.jallanor.anysupport.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import unnamed.ChatMessage;
import unnamed.ChatMessageListener;
import unnamed.ChatSession;
import unnamed.SupportConfig;

/**
 * Live chat screen for the current session. It receives new messages through ChatMessageListener
 * only while the listener is set in onResume, until onPause clears it.
 */
public class ChatFragment extends Fragment implements View.OnClickListener, ChatMessageListener {
    public SupportConfig settings = SupportConfig.getInstance();
    public NavigationListener navigationListener;
    public EditText inputEdit;
    public LayoutInflater inflater = null;
    public LinearLayout messageContainer = null;
    public ScrollView scrollView = null;

    /**
     * Built together with the fragment, so it posts to the looper of the thread that constructed
     * it. onMessage uses it to move rendering onto that thread.
     */
    public Handler handler = new Handler();

    public interface NavigationListener {
        void navigateTo(MainActivity.FragmentType type);
    }

    @Override
    public void onResume() {
        settings.chatSession.setListener(this);
        super.onResume();
    }
    @Override
    public void onPause() {
        settings.chatSession.setListener(null);
        super.onPause();
    }
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.screen_chat, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept in a field because addMessageRow inflates every row through it. This field and the
        // view fields below must be set before loadHistory adds rows.
        inflater = LayoutInflater.from(getActivity());
        messageContainer = (LinearLayout) view.findViewById(R.id.layout_chat_window);
        scrollView = (ScrollView)view.findViewById(R.id.scroll_chat);
        inputEdit = (EditText) view.findViewById(R.id.chat_edit);
        ImageView btnSend = (ImageView) view.findViewById(R.id.button_send);
        btnSend.setOnClickListener(this);
        ImageButton btnBack = view.findViewById(R.id.btn_img_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(this);
        }

        loadHistory();
    }

    @Override
    public void onMessage(final int type, final String text) {
        // Rendering is posted through handler, so the views are touched on the handler's thread
        // rather than on whichever thread calls onMessage.
        handler.post(new Runnable() {
            public void run() {
                showMessage(text, type);
            }
        });
    }

    public void showMessage(String msg, int type){
        // Stamps the row with the device clock at display time, not with a time taken from the
        // session.
        addMessageRow(msg, currentTime(), type);
    }
    public final void addMessageRow(String chatMsg, String chatTime, int type) {
        RelativeLayout rl_his;
        // rl is never shown. It only serves as the parent passed to inflate, so the row's root
        // layout parameters are resolved. attachToRoot false leaves the row free to be added to
        // messageContainer.
        RelativeLayout rl = new RelativeLayout(getActivity());
        TextView tv_msg;
        TextView tv_time;
        // Each known type picks its own row layout and then fills the same two text views. Any
        // other type adds no row, though the scroll below still runs.
        switch (type) {
            case ChatSession.TYPE_LOG: // log
                rl_his = (RelativeLayout) inflater.inflate(R.layout.message_row_log, rl, false);
                tv_msg = (TextView) rl_his.findViewById(R.id.text_chat_message);
                tv_time = (TextView) rl_his.findViewById(R.id.text_chat_time);
                tv_msg.setText(chatMsg);
                tv_time.setText(chatTime);
                messageContainer.addView(rl_his);
                break;
            case ChatSession.TYPE_RECEIVED: // recv
                rl_his = (RelativeLayout) inflater.inflate(R.layout.message_row_receive, rl, false);
                tv_msg = (TextView) rl_his.findViewById(R.id.text_chat_message);
                tv_time = (TextView) rl_his.findViewById(R.id.text_chat_time);
                tv_msg.setText(chatMsg);
                tv_time.setText(chatTime);
                messageContainer.addView(rl_his);
                break;
            case ChatSession.TYPE_SENT: // send
                rl_his = (RelativeLayout) inflater.inflate(R.layout.message_row_send, rl, false);
                tv_msg = (TextView) rl_his.findViewById(R.id.text_chat_message);
                tv_time = (TextView) rl_his.findViewById(R.id.text_chat_time);
                tv_msg.setText(chatMsg);
                tv_time.setText(chatTime);
                messageContainer.addView(rl_his);
                break;
            case ChatSession.TYPE_AGENT: // admin
                rl_his = (RelativeLayout) inflater.inflate(R.layout.message_row_agent, rl, false);
                tv_msg = (TextView) rl_his.findViewById(R.id.text_chat_message);
                tv_time = (TextView) rl_his.findViewById(R.id.text_chat_time);
                tv_msg.setText(chatMsg);
                tv_time.setText(chatTime);
                messageContainer.addView(rl_his);
                break;
            default:
                break;
        }
        // Posted so the scroll runs after the new row has been laid out. Scrolling at once would
        // stop short of that row.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
    public String currentTime() {
        Calendar calendar = Calendar.getInstance();
        // Uses a 24-hour clock with seconds, for example 14:05:09. A new formatter is built on
        // each call.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return dateFormat.format(calendar.getTime());
    }
    //***************************************
// Method : loadHistory
// Description : History
//***************************************
    public final void loadHistory() {
        // A null session leaves the window empty and adds no rows.
        ChatSession chatSession = settings.chatSession;
        if (chatSession != null) {
            // The cast requires getMessages to return an ArrayList, or a ClassCastException is
            // thrown. Each stored message supplies its own time string.
            ArrayList<ChatMessage> messages = (ArrayList<ChatMessage>) chatSession.getMessages();
            for (ChatMessage message : messages) {
                addMessageRow(message.getText(), message.getTime(), message.getType());
            }
        }
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button_send) {
            String msg = inputEdit.getText().toString();
            // Empty input is ignored: nothing is shown, sent or stored.
            if (msg.isEmpty()) {

            } else {
                // The row is shown locally first. The text then goes to the session with
                // sendMessage, is recorded with addMessage as a sent message, and the input field
                // is cleared last.
                showMessage(msg, ChatSession.TYPE_SENT);
                settings.chatSession.sendMessage(msg, 0);
                settings.chatSession.addMessage(msg, ChatSession.TYPE_SENT);
                inputEdit.setText("");
            }
        } else if (id == R.id.btn_img_back) {
            navigateToMain();
        }
    }

    public void navigateToMain() {
        navigationListener.navigateTo(MainActivity.FragmentType.FRAGMENT_MAIN);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement NavigationListener.
        navigationListener = (NavigationListener) getActivity();
    }

}
