package com.example.fastindustrialdevelopment.FileManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.grafcetstudio.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class FileExplore extends Activity {

    ArrayList<String> pathStack = new ArrayList<String>();
    private String selectedName;
    private FileEntry[] items;
    private Boolean atRoot = true;
    String folderName = "MySave";
    // variable that will hold the current directory
    private File currentDir;
    // adapter built by loadFiles, shown by the file picker dialog
    private ArrayAdapter<FileEntry> fileList;


    /**
     * Rebuilds items from currentDir: hidden entries are left out, and an "Up" entry is put first
     * whenever atRoot is false. If the folder does not exist, items keeps its previous value.
     */
    private void loadFiles() {
        // check if directory exists
        if (currentDir.exists()) {
            // create a FilenameFilter
            FilenameFilter filter = new FilenameFilter() {
                // accept method that will allow only files and directories that are not hidden to show up
                public boolean accept(File dir, String name) {
                    // Entries that are neither a regular file nor a directory (for example a
                    // broken link) are filtered out along with hidden ones.
                    File file = new File(dir, name);
                    return ((file.isFile() || file.isDirectory()) && !file.isHidden());
                }
            };
            // get the files and directories in the current directory base on the filter created above
            String[] files = currentDir.list(filter);
            if (files == null) {
                // the folder could not be listed
                Log.e("F_PATH", "path cannot be listed");
                files = new String[0];
            }
            // initialize the items array based on the number of files and directories
            items = new FileEntry[files.length];
            // loop throughout the length of the items array
            for (int i = 0; i < files.length; i++) {
                // initialize each item
                items[i] = new FileEntry(files[i], R.drawable.file_icon);
                // check if current file is a directory
                if (new File(currentDir, files[i]).isDirectory()) {
                    // add directory icon to file item
                    items[i].iconRes = R.drawable.directory_icon;
                    // print message
                    Log.d("DIRECTORY", items[i].name);
                } else {
                    // print message
                    Log.d("FILE", items[i].name);
                }
            }
            // check if the current path is the starting folder
            if (!this.atRoot) {
                // create an array of FileEntries with extra space for a new item
                FileEntry[] newItems = new FileEntry[items.length + 1];
                // loop throughout the newItems array
                for (int i = 0; i < items.length; i++) {
                    // set the value at i + 1 from the newItems array to be the same as the value at i from items
                    newItems[i + 1] = items[i];
                }
                // set the 0 index item from the newItems array to be the up option
                newItems[0] = new FileEntry("Up",  R.drawable.directory_up);
                // set the items array to be the values of the newItems array
                items = newItems;
            }

        } else {
            // print error message if the path specified is not valid
            Log.e("F_PATH", "path does not exist");
        }
        // array adapter for FileEntry items and a dialog
        fileList = new ArrayAdapter<FileEntry>(this, android.R.layout.select_dialog_item, android.R.id.text1, items) {
            // Icons come from items[position], so the adapter must be built on the same array that
            // items currently refers to.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // inflate view
                View view = super.getView(position, convertView, parent);
                // get the loaded TextView
                TextView textView = view.findViewById(android.R.id.text1);
                // put the image on the TextView
                textView.setCompoundDrawablesWithIntrinsicBounds(items[position].iconRes, 0, 0, 0);
                // add margin between image and text (support various screen densities)
                int dp3 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
                // Rounds density-scaled pixels to the nearest whole pixel. For example, density
                // 2.0 gives 5 * 2.0 + 0.5 = 10.5, which becomes 10 px.
                textView.setCompoundDrawablePadding(dp3);
                return view;
            }
        };
    }


    /**
     * currentDir has to be set before loadFiles and showDialog, because both read it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // start in the save folder of the app; the package name is only available once the activity is attached
        currentDir = new File(Environment.getExternalStorageDirectory() + "/" + getPackageName() + "/" + folderName);
        // load the files of the current directory
        loadFiles();
        // show a dialog
        showDialog(1000);
        // print the current directory
        Log.d("F_PATH", currentDir.getAbsolutePath());
    }


    /**
     * A null items shows an empty dialog instead of a list. The click handler relies on index
     * "which" matching items, because the adapter wraps that same array.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // check if items were loaded
        if (items == null) {
            Log.e("F_PATH", "No files loaded");
            return new AlertDialog.Builder(this).create();
        }
        // create a Builder object for the Dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // create view with list of files to add to the dialog
        if (id == 1000) {
            // title will be "Choose your file"
            dialogBuilder.setTitle("Choose your file");
            // the array adapter for the files list was built in loadFiles
            // add the list of files and their respective icons to the dialog
            dialogBuilder.setAdapter( fileList, new DialogInterface.OnClickListener() {
                // After every move the list is reloaded, and the old dialog is removed before
                // showing it again. Without removeDialog the Activity would reuse the cached
                // dialog with the old list.
                public void onClick( DialogInterface dialog, int which) {
                    // set the selected file
                    selectedName = items[which].name;
                    // generate a path with the selected file
                    String path = currentDir + "/" + selectedName;
                    // check if the path corresponds to a directory or a file
                    if (new File(path).isDirectory()) {
                        // set that we are not in the starting folder anymore, since we are opening a directory
                        atRoot = false;
                        // add the selected directory to the pathStack array, used to go back up later
                        pathStack.add(selectedName);
                        // set items to null to be later reloaded with new files
                        items = null;
                        // set the currentDir to be the currently selected directory
                        currentDir = new File("" + path);
                    } else {
                        // only the "Up" entry, which has no file behind it, is handled here
                        if (!selectedName.equalsIgnoreCase("up") || new File(path).exists()) {
                            // "Up" is recognised only by its name, so a real file called "up" (in
                            // any case) is ignored here rather than treated as going up. The Up
                            // entry is only listed while pathStack is non-empty, so the remove
                            // below always has an element.
                            return;
                        }
                        // remove the last directory on the list
                        String removedDir = pathStack.remove(pathStack.size() - 1);
                        // set the currentDir to be the directory that the current path references
                        currentDir = new File(currentDir.toString().substring(0, currentDir.toString().lastIndexOf(removedDir)));
                        // set items to null to be later reloaded with new files
                        items = null;
                        // check if the pathStack array is empty
                        if (pathStack.isEmpty()) {
                            // if it is empty, set that we are back in the starting folder
                            atRoot = true;
                        }
                    }
                    // re-load the list of files in the current directory
                    loadFiles();
                    // remove the currently shown file picker dialog
                    removeDialog(1000);
                    // reload a new file picker dialog
                    showDialog(1000);
                    // print the currentDir
                    Log.d("F_PATH", currentDir.getAbsolutePath());
                }
            });
        }
        // show the dialog
        return dialogBuilder.show();
    }

    /**
     * One row of the picker. toString returns the name, so the default ArrayAdapter view shows the
     * name as the row text.
     */
    private class FileEntry {
        public FileEntry( String name, Integer iconRes) {
            this.name = name;
            this.iconRes = iconRes;
        }
        public String name;
        public int iconRes;
        @Override
        public String toString() {
            return name;
        }
    }
}
