package pelroto.audiolab;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: MainActivity launched as Android's launcher does, then what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Host.startServer();
        Host.grantStorage();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("pelroto.audiolab", "pelroto.audiolab.MainActivity");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.search_list);
        Host.await(() -> grid.getAdapter() != null);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 100000);
        System.out.println(((TextView) activity.findViewById(R.id.username)).getText());
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println(card(grid.getChildAt(i)));
        }
    }

    /** The card's type, by the name view its layout has, and that name. */
    static String card(View card) {
        int[] names = {R.id.bgname, R.id.actorname, R.id.moviename};
        for (int i = 0; i < names.length; i++) {
            TextView name = card.findViewById(names[i]);
            if (name != null) {
                return Type.values()[i] + ": " + name.getText();
            }
        }
        return "?";
    }
}
