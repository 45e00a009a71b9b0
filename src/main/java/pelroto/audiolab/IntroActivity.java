package pelroto.audiolab;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import bullyfox.sangeeth.testube.managers.AppSettings;

/**
 * First-run intro, opened by MainActivity while FIRST_TIME is empty. Finishing it, by its button or
 * by back, sets FIRST_TIME so it does not open again.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        findViewById(R.id.introdone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        new AppSettings(getApplicationContext()).saveSettings("FIRST_TIME", "false");
        super.finish();
    }
}
