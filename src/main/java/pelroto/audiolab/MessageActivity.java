/*
 * Shows the notification messages in a list, logging against the session id that MainActivity
 * stored under "APP_SESSION". A progress dialog that cannot be cancelled blocks the screen until a
 * message callback arrives. Each of the two callbacks appends its messages to one shared list and
 * renders it again, so once both have run the list holds both groups in the order they arrived.
 */
package pelroto.audiolab;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import bullyfox.sangeeth.testube.managers.AppSettings;

import ingore.sangee.ingorelib.Ingore;
import ingore.sangee.ingorelib.Message;
import ingore.sangee.ingorelib.ReportMode;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends AppCompatActivity {

    Ingore ingore;
    AppSettings settings;
    String APP_SESSION;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        settings = new AppSettings(getApplicationContext());
        APP_SESSION = settings.retriveSettings("APP_SESSION");
        // This activity uses its own Ingore instance, and onStop stops the one started here.
        ingore = new Ingore(ReportMode.RELEASE_MODE,getApplicationContext(),this,"910000000002");
        ingore.initIngore();
        ingore.logStep(APP_SESSION,"MessageActivity Opened");
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("Discovering Notifications");
        dialog.setMessage("Please wait while we fetch notifications");
        dialog.show();


        // Declared final so both anonymous callbacks can append to the same list.
        final List<Message> messageList=new ArrayList<>();
        ingore.getMessages(new Ingore.OnMessagesListner() {
            @Override
            public void todaysMessages(List<Message> messages)
            {

                for(int i=0;i<messages.size();i++)
                {
                    messageList.add(messages.get(i));
                }

                dialog.dismiss();
                // A new adapter is built over the list collected so far. With 2 of today's and 3
                // future messages, if today's arrive first the list shows 2 rows and then 5.
                render(messageList);

            }

            @Override
            public void futureMessages(List<Message> messages)
            {

                for(int i=0;i<messages.size();i++)
                {
                    messageList.add(messages.get(i));
                }
                dialog.dismiss();
                render(messageList);

            }
        });

    }

    public void render(List<Message> messageList)
    {

        MessageRenderAdapter adapter = new MessageRenderAdapter(messageList,this);
        ListView messagebox = findViewById(R.id.messagebox);
        messagebox.setAdapter(adapter);

    }

    @Override
    public void onStop() {
        ingore.stopIngore();
        super.onStop();
    }
}
