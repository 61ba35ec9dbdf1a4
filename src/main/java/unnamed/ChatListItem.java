/*
 * Holds one row of the chat history list, filled by ChatHistory.getChatList with strings that are
 * already formatted.
 */
package unnamed;

/**
 * One saved chat in the history list.
 */
public class ChatListItem {
    /**
     * The chat_list _id, passed back to ChatHistory to load or delete the chat.
     */
    public int id;
    public String title;
    public String date;
    public String time;
    /**
     * Duration as HH:mm:ss.
     */
    public String timeDetail;

    public ChatListItem(int id, String title, String date, String time, String timeDetail) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.time = time;
        this.timeDetail = timeDetail;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getTimeDetail() {
        return timeDetail;
    }
}
