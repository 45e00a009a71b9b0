// Stand-in for the testube library (not served by any registry): asks Android for runtime permissions and reports
// all granted, some denied or all denied.
package bullyfox.sangeeth.testube.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public class Permit {

    public interface OnPermitStatusListner {
        void onAllPermitsGranded();

        void onSomePermitsDenied(ArrayList<String> deniedPermits);

        void onAllPermitsDenied();
    }

    private final Activity activity;
    private OnPermitStatusListner listener;

    public Permit(Activity activity) {
        this.activity = activity;
    }

    public void setOnPermitStatusListner(OnPermitStatusListner listener) {
        this.listener = listener;
    }

    public void askPermitsFor(final String... permits) {
        boolean granted = true;
        for (String permit : permits) {
            granted &= ActivityCompat.checkSelfPermission(activity, permit) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.onAllPermitsGranded();
            return;
        }
        // The answer reaches a headless fragment; it is added once the activity has been created.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                PermitFragment fragment = new PermitFragment();
                fragment.permit = Permit.this;
                ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                        .add(fragment, "permit").commitNow();
                fragment.requestPermissions(permits, 1);
            }
        });
    }

    void report(String[] permits, int[] results) {
        ArrayList<String> denied = new ArrayList<>();
        for (int i = 0; i < permits.length; i++) {
            if (results[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permits[i]);
            }
        }
        if (denied.isEmpty()) {
            listener.onAllPermitsGranded();
        } else if (denied.size() == permits.length) {
            listener.onAllPermitsDenied();
        } else {
            listener.onSomePermitsDenied(denied);
        }
    }

    public static class PermitFragment extends Fragment {

        Permit permit;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (permit != null) {
                permit.report(permissions, grantResults);
            }
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
