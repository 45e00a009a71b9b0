/*
 * Shows one movie's or actor's sounds. onCreate reads the card's extras, shows its poster image
 * and name, then POSTs the type and name to the server's filter script. The answer arrives on the
 * WebServer listener as a JSON array. Gson turns it into Packet objects, and render passes each
 * one to AudioLabEngine, which builds a card view appended to the filter list. The engine is
 * created in onCreate before the request is sent, and render depends on it. A failed connection
 * only shows a toast.
 */
package pelroto.audiolab;

import pelroto.audiolab.engine.AudioLabEngine;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bullyfox.sangeeth.testube.component.DataRack;
import bullyfox.sangeeth.testube.network.WebServer;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import ingore.sangee.ingorelib.Ingore;
import ingore.sangee.ingorelib.ReportMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The sounds of one movie or actor. Opened from a movie or actor card with the extras type (a
 * Type name), name and image (its PosterUrl); the cards come from AudioLabEngine.
 */
public class FilterActivity extends AppCompatActivity {

    /**
     * Base URL read from resources in onCreate. Image URLs and the filter script path are built by
     * appending to it.
     */
    String SERVER;
    /**
     * Built in onCreate and used by render to turn packets into card views, so render assumes
     * onCreate has already run.
     */
    AudioLabEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        Intent intent = getIntent();
        String type = intent.getStringExtra("type");
        String name = intent.getStringExtra("name");
        SERVER = getString(R.string.server);
        // The reporting instance is used here only to construct the engine.
        Ingore ingore = new Ingore(ReportMode.RELEASE_MODE, getApplicationContext(), this, "910000000003");
        engine = new AudioLabEngine(this, ingore);

        // This view's transitionName is "transit", the shared element the card starts from.
        ImageView image = findViewById(R.id.filterimage);
        // Any type other than the Movie enum's name loads from Actors/, including a missing extra.
        // For example, type "Movie" with image "p.jpg" loads SERVER + "Movies/p.jpg".
        String folder = Type.Movie.name().equals(type) ? "Movies/" : "Actors/";
        Picasso.with(this).load(SERVER + folder + intent.getStringExtra("image")).into(image);
        TextView title = findViewById(R.id.filtername);
        title.setText(name);

        WebServer server = new WebServer(getApplicationContext());
        server.setOnServerStatusListner(new WebServer.OnServerStatusListner() {
            @Override
            public void onServerResponded(String response) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Packet objects rather than maps.
                java.lang.reflect.Type listType = new TypeToken<ArrayList<Packet>>(){}.getType();
                List<Packet> packetList = new Gson().fromJson(response, listType);
                // Gson returns null for an empty body, so an empty answer renders nothing.
                if (packetList != null)
                    render(packetList);
            }

            @Override
            public void onServerRevoked() {
                Toast.makeText(FilterActivity.this, "Unable to connect to server", Toast.LENGTH_SHORT).show();
            }
        });
        // The script receives the card's type and name extras as the POST fields type and name.
        List<DataRack> racks = new ArrayList<>();
        racks.add(new DataRack("type", type));
        racks.add(new DataRack("name", name));
        server.connectWithPOST(this, SERVER + "Scripts/filter.php", racks);
    }

    /**
     * Adds one card a packet below the image and the name.
     */
    public void render(List<Packet> packetList) {
        // Cards are appended after the views already in the layout, so the image and name stay at
        // indexes 0 and 1.
        LinearLayout list = findViewById(R.id.filterlist);
        for (Packet packet : packetList) {
            // Each Type has its own engine builder. A value with no case adds no view.
            switch (packet.Type) {
                case Sound:
                    list.addView(engine.processSound(packet));
                    break;
                case Actor:
                    list.addView(engine.processActor(packet));
                    break;
                case Movie:
                    list.addView(engine.processMovie(packet));
                    break;
            }
        }
    }
}
