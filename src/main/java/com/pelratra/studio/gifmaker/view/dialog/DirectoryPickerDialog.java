/*
 * Shows a full-screen dialog for browsing directories and choosing a destination path. The result
 * is the chosen folder joined with either a default file name or the app folder name. The dialog
 * opens on the parent of the given path. loadFolder refills the shared folderNames list that
 * FolderAdapter reads, and each navigation step must follow it with notifyDataSetChanged. Tapping
 * a row descends into that folder; the back row and the Back key climb one level, and Back at the
 * root dismisses the dialog.
 */
package com.pelratra.studio.gifmaker.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelratra.studio.gifmaker.R;
import com.pelratra.studio.gifmaker.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryPickerDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;

    private ListView listView;
    private ArrayList<String> folderNames;
    private FolderAdapter adapter;
    private TextView pathView;

    private String currentPath;
    /**
     * Receives the final path when OK is pressed; it may be null, in which case OK only dismisses
     * the dialog.
     */
    private OnDirectorySelectedListener listener;
    /**
     * When null, the app folder name is appended to the chosen directory instead.
     */
    private String defaultFileName;

    public interface OnDirectorySelectedListener {
        void onPathSelected(String pathSelected);
    }

    public DirectoryPickerDialog(Context context, String path, OnDirectorySelectedListener listener) {
        super(context);
        this.context = context;
        currentPath = path;
        this.listener = listener;
        defaultFileName = null;
        initView();
    }

    public DirectoryPickerDialog(Context context, String path, String defaultFileName, OnDirectorySelectedListener listener) {
        super(context);
        this.context = context;
        currentPath = path;
        this.listener = listener;
        this.defaultFileName = defaultFileName;
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog_directory_picker, null);
        listView = (ListView) view.findViewById(R.id.custom_dialog_directory_picker_list_folder);
        pathView = (TextView) view.findViewById(R.id.custom_dialog_directory_picker_current_folder);

        // This same list instance is handed to the adapter below, so loadFolder's in-place changes
        // are what the list shows.
        folderNames = new ArrayList<>();
        // Runs before the adapter exists, so no notify call is needed here; the dialog opens one
        // level above the given path.
        loadFolder(getParentPath());

        adapter = new FolderAdapter(context, folderNames);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.custom_dialog_directory_picker_btn_ok).setOnClickListener(this);
        view.findViewById(R.id.custom_dialog_directory_picker_btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.custom_dialog_directory_picker_back_layout).setOnClickListener(this);

        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A fully transparent background leaves only the layout's own drawing visible; setLayout
        // after setContentView stretches the window to the whole screen.
        ColorDrawable cd = new ColorDrawable(Color.BLACK);
        cd.setAlpha(0);
        getWindow().setBackgroundDrawable(cd);
        setContentView(view);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Strips the last path segment: "/storage/emulated/0" gives "/storage/emulated", "/sdcard"
     * gives "/", and a path with no slash is returned unchanged. A trailing slash counts as the
     * last segment, so "/a/b/" gives "/a/b".
     */
    public String getParentPath() {
        int indexLastSlash = currentPath.lastIndexOf("/");
        if (indexLastSlash > 0) {
            return currentPath.substring(0, indexLastSlash);
        } else if (indexLastSlash == 0) {
            return "/";
        } else {
            return currentPath;
        }
    }

    /**
     * Sets currentPath and the label before listing, so they update even if the directory cannot
     * be read. listFiles returns null for a non-directory or unreadable path, which leaves the
     * list empty. Otherwise only visible subdirectories are kept, sorted in case-sensitive String
     * order. Callers must notify the adapter afterwards.
     */
    public void loadFolder(String path) {
        try {
            currentPath = path;
            // The label previews exactly the string OK will pass to the listener.
            if (defaultFileName == null) {
                pathView.setText(currentPath + File.separator + AppUtils.appFolderName);
            } else {
                pathView.setText(currentPath + File.separator + defaultFileName);
            }

            File f = new File(path);
            File[] files = f.listFiles();
            folderNames.clear();
            if (files != null) {
                for (File inFile : files) {
                    if (inFile.isDirectory() == true && !inFile.isHidden()) {
                        folderNames.add(inFile.getName());
                    }
                }

                Collections.sort(folderNames);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void navigateUp() {
        loadFolder(getParentPath());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // A one-character path such as "/" counts as the root, where Back closes the dialog
        // instead of climbing.
        if (currentPath.length() != 1) {
            navigateUp();
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // There is no break: after notifying the listener this case falls through to the
            // cancel case, so OK also dismisses.
            case R.id.custom_dialog_directory_picker_btn_ok:
                if (listener != null) {
                    if (defaultFileName == null) {
                        listener.onPathSelected(currentPath + File.separator + AppUtils.appFolderName);
                    } else {
                        listener.onPathSelected(currentPath + File.separator + defaultFileName);
                    }
                }
            case R.id.custom_dialog_directory_picker_btn_cancel:
                dismiss();
                break;
            case R.id.custom_dialog_directory_picker_back_layout:
                navigateUp();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String folderName = folderNames.get(position);
        // At the root, joining with a separator would give "//name", so the name is appended
        // directly.
        loadFolder((currentPath.equals("/")) ? currentPath + folderName : currentPath + File.separator + folderName);
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the dialog's folderNames list by reference, so it shows loadFolder's changes once
     * notifyDataSetChanged is called.
     */
    class FolderAdapter extends BaseAdapter {
        private ArrayList<String> folderNames;
        private Context context;

        public FolderAdapter(Context context, ArrayList<String> folderNames) {
            this.folderNames = folderNames;
            this.context = context;
        }

        @Override
        public int getCount() {
            return folderNames.size();
        }

        @Override
        public Object getItem(int position) {
            return folderNames.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are not used, so every row reports 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView supplies one and inflates a new row only
            // otherwise.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(DirectoryPickerDialog.this.context).inflate(R.layout.custom_dialog_directory_list_item, null);
            }
            TextView textView = (TextView) view.findViewById(R.id.folder_name);
            String folderName = (String) getItem(position);
            textView.setText(folderName);

            return view;
        }

    }

}
