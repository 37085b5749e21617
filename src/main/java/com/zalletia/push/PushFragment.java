/*
 * File browser over external storage. load lists a folder on a background executor and publishes
 * the sorted result on the main thread, keeping the File list and the adapter's names in the same
 * order so a tap's position maps back to its file. Tapping a folder opens it, while tapping a file
 * stores it as ContextApp's current file and sends a playFile command with its path. folder tracks
 * the level shown so back can climb toward root.
 */
package com.zalletia.push;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.eshare.ContextApp;
import com.zalletia.eshare.R;
import com.zalletia.eshare.service.MsgPassService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The push tab: browses external storage; a tapped file is played on the receiver. */
public class PushFragment extends Fragment {

    /**
     * Static and single-threaded, so listings run one at a time in request order and the last one
     * posted is the one left on screen. It is recreated if it was shut down.
     */
    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    private final File root = Environment.getExternalStorageDirectory();
    private final List<File> files = new ArrayList<>();
    /**
     * Updated when a listing is requested, before it arrives, so a quick back press acts on the
     * folder just asked for.
     */
    private File folder = root;
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.fragment_push, container, false);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> open(files.get(position)));
        load(folder);
        return list;
    }

    private void open(File file) {
        if (file.isDirectory()) {
            load(file);
            return;
        }
        ((ContextApp) requireActivity().getApplication()).setCurrentFile(file);
        MsgPassService.send(requireContext(), "playFile", file.getAbsolutePath());
    }

    private void load(File dir) {
        folder = dir;
        if (executor.isShutdown()) executor = Executors.newSingleThreadExecutor();
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            File[] found = dir.listFiles();
            // listFiles gives null for an unreadable folder, which is shown as empty.
            List<File> sorted = new ArrayList<>(found == null ? List.of() : Arrays.asList(found));
            // Files sort by path name, so folders and files are mixed together in alphabetical
            // order.
            Collections.sort(sorted);
            // Both lists are replaced only on the main thread, where the item click reads them, so
            // a tap never sees them half updated.
            main.post(() -> {
                files.clear();
                files.addAll(sorted);
                adapter.clear();
                for (File file : sorted) adapter.add(file.getName() + (file.isDirectory() ? "/" : ""));
            });
        });
    }

    /** Back goes up a folder and, at the storage root, closes the app. */
    public void handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return;
        if (folder.equals(root)) {
            requireActivity().finish();
        } else {
            // Descending starts at root, so climbing from below root reaches root again, and there
            // the branch above finishes the activity instead.
            load(folder.getParentFile());
        }
    }
}
