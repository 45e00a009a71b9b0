// Stand-in for the maker's feedback service library (not served by any registry): one message to the app's users.
package ingore.sangee.ingorelib;

public class Message {

    public final String title;
    public final String message;
    /** yyyy-MM-dd */
    public final String date;

    public Message(String title, String message, String date) {
        this.title = title;
        this.message = message;
        this.date = date;
    }
}
