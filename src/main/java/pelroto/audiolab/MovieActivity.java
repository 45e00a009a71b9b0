/*
 * Form for suggesting a movie. Tapping the button posts the text field's content as the "Movie"
 * field to the server's Scripts/suggest.php. A progress dialog that cannot be cancelled covers the
 * screen during the request. Both the success and the failure callbacks show a toast, dismiss the
 * dialog and close the activity, so each visit ends with the first response.
 */
package pelroto.audiolab;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import bullyfox.sangeeth.testube.component.DataRack;
import bullyfox.sangeeth.testube.network.WebServer;

import com.beardedhen.androidbootstrap.BootstrapButton;

import java.util.ArrayList;
import java.util.List;

public class MovieActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);

        // The dialog is built once and shown on each tap. The dialog and moviesuggest are never
        // reassigned, which lets the inner listener use them.
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setTitle("Suggesting");
        dialog.setMessage("Please wait while we suggest your request to our servers");

        EditText moviesuggest = findViewById(R.id.moviesuggest);
        BootstrapButton suggest = findViewById(R.id.suggest);

        suggest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.show();
                WebServer server = new WebServer(getApplicationContext());
                server.setOnServerStatusListner(new WebServer.OnServerStatusListner() {
                    @Override
                    public void onServerResponded(String response)
                    {

                        Toast.makeText(MovieActivity.this, "Movie Suggested Succesfully", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onServerRevoked()
                    {
                        Toast.makeText(MovieActivity.this, "Unexpected", Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        finish();
                    }
                });


                List<DataRack> racks = new ArrayList<>();
                // The text is read when the button is tapped, so an empty field still sends an
                // empty Movie value.
                racks.add(new DataRack("Movie",moviesuggest.getText().toString()));

                // The path is appended straight to the server string resource, the same way
                // MainActivity builds its query address.
                String URL = getString(R.string.server) + "Scripts/suggest.php";
                server.connectWithPOST(MovieActivity.this,URL,racks);

            }
        });



    }
}
