/*
 * Lists the user's groups and runs group deletion across the local groups table, the group's
 * message store, its image file and remote data. The row image and the delete button both turn the
 * tapped name into groupId and rowId through findGroupId. Those fields, together with groupName,
 * are shared state that later callbacks read, so a click must come before the delete flow. The
 * delete dialog gets this adapter as its WorkCallback, and onStart does the deletion. When the
 * administrator check passes, it removes the group remotely, then its projects in deleteGroupData,
 * then the local data; otherwise it removes only the local data. After each local removal,
 * listener.onFinish is called.
 */
package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Firebase.BooleanCallback;
import com.example.fastindustrialdevelopment.Firebase.FirestoreDataStore;
import com.example.fastindustrialdevelopment.Firebase.GroupStorage;
import com.example.fastindustrialdevelopment.Firebase.ProjectListCallback;
import com.example.fastindustrialdevelopment.Firebase.SimpleCallback;
import com.example.fastindustrialdevelopment.Util.CircleImageView;
import com.example.fastindustrialdevelopment.Util.ConfirmListener;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.SplashScreen;
import com.grafcetstudio.R;

import java.io.File;
import java.util.List;
import java.util.Map;

public class GroupAdapter extends BaseAdapter implements WorkCallback {

    List<WorkItem> groups;
    Context context;

    /**
     * Shared by onStart and deleteGroupData. It is set to null after dismissal, so the later null
     * checks skip it.
     */
    private ProgressDialog progressDialog;
    private final FirestoreDataStore firebase;
    /**
     * Set by findGroupId, and -1 when no row matched. It is both the groups row to delete and the
     * tableId of that group's GroupMessageStore.
     */
    private int rowId;
    private String groupId;
    private String groupName="";
    /**
     * Receives onFinish once a group's local data has been removed.
     */
    private final WorkCallback listener;
    private GroupDatabase database;


    /**
     * Holds the row's child views inside the view's tag.
     */
    private class GroupViewHolder {
        TextView descView;
        TextView nameView;
        CircleImageView groupImage;
        ImageView deleteButton;
    }

    public GroupAdapter(Context context, FirestoreDataStore firebase, List<WorkItem> groups, GroupDatabase database, WorkCallback listener) {
        this.context = context;
        this.groups = groups;
        this.database=database;
        this.listener=listener;
        this.firebase=firebase;

    }

    /**
     * Returns the GROUP_ID of the first row whose name, after replaceSpaces with 'g' and
     * upper-casing, equals the name so treated, and stores that row's _id in rowId. With no match
     * it returns "" and sets rowId to -1, which names no row.
     */
    private String findGroupId(String name){
        // Rows are scanned in query order and the first match wins, so two names that are equal
        // after the transformation resolve to the earlier row.
        Cursor cursor = database.queryGroups();
        String id;
        name=EquationParser.replaceSpaces(name,'g').toUpperCase();
        // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // the defaults "" and -1 stand.
        cursor.moveToFirst();
        id="";
        rowId=-1;
        while (!cursor.isAfterLast()) {
            if (EquationParser.replaceSpaces(cursor.getString(cursor.getColumnIndex(GroupDatabase.NAME)),'g').toUpperCase().equals(name)) {
                id = cursor.getString(cursor.getColumnIndex(GroupDatabase.GROUP_ID));
                rowId = cursor.getInt(cursor.getColumnIndex(GroupDatabase._ID));
                break;
            }
            cursor.moveToNext();
        }
        cursor.close();
        return id;
    }

    @Override
    public void onStart() {

        // Not cancelable, so the user cannot close it while the deletion is under way.
        progressDialog=new ProgressDialog(context);
        progressDialog.setMessage("deleting...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The user counts as administrator when groupId contains the trimmed text of
        // data4.encrypted.
        String administratorId= StorageHelper.readDatabaseFile(context, "data4.encrypted").trim();

        if(groupId.contains(administratorId)){
            new DialogHelper(context).showConfirmDialog(context, context.getResources().getString(R.string.YoureADMINISTRATOR), context.getResources().getString(R.string.ifyoudelethisgroup), new ConfirmListener() {
                @Override
                public void onConfirmed(boolean done) {
                    if(done){
                        // The remote group is removed first. Only on success do the projects and
                        // the local data go, through deleteGroupData, which opens its own dialog
                        // after this one is dismissed.
                        new GroupStorage(context).deleteGroup(groupName, groupId, new SimpleCallback() {
                            @Override
                            public void onSuccess() {
                                progressDialog.dismiss();
                                deleteGroupData();
                            }

                            @Override
                            public void onFailure() {
                                new DialogHelper(context).showMessage("", context.getResources().getString(R.string.Failed));
                                if (progressDialog!=null){
                                    progressDialog.dismiss();
                                    progressDialog=null;
                                }
                            }
                        });
                    }else{
                        // Declining the confirmation only closes the dialog, and nothing is
                        // deleted.
                        if (progressDialog!=null){
                            progressDialog.dismiss();
                            progressDialog=null;
                        }
                    }
                }
            });
        }else {
            // Local removal runs in this order: image file, then the message table keyed by rowId,
            // then the groups row. Errors from the message store are ignored, so the row is
            // deleted anyway.
            deleteGroupImage(groupName);
            try {
                GroupMessageStore messageStore = new GroupMessageStore(context, rowId).open();
                messageStore.clearMessages();
            } catch (Exception ignored) {
            }
            database.deleteGroup(rowId);
            listener.onFinish();
            if (progressDialog!=null){
                progressDialog.dismiss();
                progressDialog=null;
            }
        }
    }

    /**
     * Only onStart from the delete dialog does anything here. The progress and finish callbacks
     * are empty.
     */
    @Override
    public void onProgress() {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Deletes the group's <name>.jpg in the GroupsProfit folder. Any failure is ignored.
     */
    public void deleteGroupImage(String name){
        File file=null;
        try{
            file = AddGroupActivity.getGroupImageFile(context, name);
            File origem = new File(file.getParent());
            // Deletes only when both the folder and the file exist, so a missing file is passed
            // over without error.
            if (origem.exists() && file.exists()){
                file.delete();
            }
        }catch (Exception ignored){

        }

    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the index of the first equal element, which is the position when all items are
        // distinct.
        return groups.indexOf(getItem(position));
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        GroupViewHolder holder;

        // Inflates and caches child views only for a new row. A recycled row takes its holder from
        // the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_group, null);
            holder = new GroupViewHolder();
            holder.descView = convertView.findViewById(R.id.desc);
            holder.nameView = convertView.findViewById(R.id.name);
            holder.groupImage = convertView.findViewById(R.id.imageView3);
            holder.deleteButton = convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        WorkItem item=(WorkItem) getItem(position);
        holder.descView.setText(item.getSubtitle());
        holder.nameView.setText(item.getProjectName());

        // The forum row uses a bundled icon, and every other row shows the image at the item's
        // Uri.
        if(item.getProjectName().equals("LPTECH FORUM"))
            holder.groupImage.setImageResource(R.drawable.lptech_icon);
        else
            holder.groupImage.setImageURI(item.getUri());

        // Listeners are set again on each bind, so they capture this row's item and holder, not
        // those of the row the view was recycled from.
        holder.groupImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name comes from the displayed text, trimmed. Resolving it here also
                // refreshes groupId and rowId for any later callback.
                groupName=holder.nameView.getText().toString().trim();
                groupId=findGroupId(EquationParser.replaceSpaces(groupName,'g').toUpperCase());
                try {
                    Intent intent=new Intent(context,SplashScreen.class);
                    // SplashScreen receives the action GROUP_PROFIT_VIEW and the group name. A
                    // failure to start it is ignored.
                    intent.putExtra("ACTION","GROUP_PROFIT_VIEW");
                    intent.putExtra("NAME", holder.nameView.getText().toString().trim());
                    context.startActivity(intent);
                }catch (Exception ignored){
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The forum row cannot be deleted.
                if(item.getProjectName().equals("LPTECH FORUM"))
                    return;
                groupName=holder.nameView.getText().toString().trim();
                groupId=findGroupId(EquationParser.replaceSpaces(groupName,'g').toUpperCase());
                // This adapter is passed as the WorkCallback, whose onStart carries out the
                // deletion with the groupName, groupId and rowId set just above.
                new DialogHelper(context).showDeleteDialog(context, "",context.getResources().getString(R.string.Deletethisgroup), GroupAdapter.this, "DELETE");
            }
        });

        return convertView;
    }


    /**
     * Removes the group's remote projects, then its local data. loadProjects supplies the project
     * names and deleteProjectsSequentially removes them. Only when both report done are the image,
     * message table and groups row deleted and the listener told. If either step fails, the dialog
     * closes and the local data stays.
     */
    public void deleteGroupData(){
        progressDialog=new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.ProjectandMessageDeleting));
        progressDialog.show();
        firebase.loadProjects(groupId, new ProjectListCallback() {
            @Override
            public void onProjectsLoaded(List<Map<String, Object>> employees, List<String> projectNames, boolean done) {
                if(done){
                    firebase.deleteProjectsSequentially(groupId, projectNames, new BooleanCallback() {
                        @Override
                        public void onResult(boolean done) {
                            if(done) {
                                deleteGroupImage(groupName);
                                try {
                                    GroupMessageStore messageStore = new GroupMessageStore(context, rowId).open();
                                    messageStore.clearMessages();
                                } catch (Exception ignored) {
                                }
                                database.deleteGroup(rowId);
                                listener.onFinish();
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                            }

                            // Reached on both outcomes. After success the dialog is already null,
                            // so this only dismisses it when the deletion failed.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }

                    });
                }else
                    progressDialog.dismiss();
            }
        });

    }
}
