package pelroto.audiolab;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: MainActivity launched as Android's launcher does, then what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Host.main().get();
        System.out.println(((TextView) activity.findViewById(R.id.username)).getText());
        for (String card : Host.names((RecyclerView) activity.findViewById(R.id.search_list))) {
            System.out.println(card);
        }
    }
}
