// Stand-in for the StorageChooser library (not served by any registry): a plain dialog listing the storage roots;
// a pick calls onSelect with the root's path.
package com.codekidlabs.storagechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class StorageChooser {

    public interface OnSelectListener {
        void onSelect(String path);
    }

    private final Activity activity;
    private OnSelectListener listener;

    StorageChooser(Activity activity) {
        this.activity = activity;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void show() {
        Set<String> roots = new LinkedHashSet<>();
        roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File dir : activity.getExternalFilesDirs(null)) {
            // An app's files folder is <storage root>/Android/data/<package>/files.
            int android = dir == null ? -1 : dir.getAbsolutePath().indexOf("/Android/");
            if (android > 0) {
                roots.add(dir.getAbsolutePath().substring(0, android));
            }
        }
        final String[] paths = roots.toArray(new String[0]);
        new AlertDialog.Builder(activity).setTitle("Choose storage").setItems(paths, (dialog, which) -> {
            if (listener != null) {
                listener.onSelect(paths[which]);
            }
        }).show();
    }

    public static class Builder {

        private Activity activity;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        /**
         * The fragment manager is ignored in this stub, which shows a plain AlertDialog rather
         * than StorageChooser's own dialog fragment.
         */
        public Builder withFragmentManager(FragmentManager fragmentManager) {
            return this;
        }

        /**
         * The memory-bar flag is ignored in this stub, unlike StorageChooser, which shows each
         * storage's usage when it is set.
         */
        public Builder withMemoryBar(boolean memoryBar) {
            return this;
        }

        public StorageChooser build() {
            return new StorageChooser(activity);
        }
    }
}
