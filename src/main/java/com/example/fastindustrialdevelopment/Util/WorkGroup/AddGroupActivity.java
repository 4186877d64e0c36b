package com.example.fastindustrialdevelopment.Util.WorkGroup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Firebase.CompletionCallback;
import com.example.fastindustrialdevelopment.Firebase.FIDFirebaseMessagingService;
import com.example.fastindustrialdevelopment.Firebase.GroupStorage;
import com.example.fastindustrialdevelopment.Util.CircleImageView;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.grafcetstudio.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a group, or shows an existing group when the "action" extra is "settings". The result
 * carries name, description, ID and password back once GroupStorage calls onComplete.
 */
public class AddGroupActivity extends Activity implements CompletionCallback {
    /**
     * Static, so all instances share it. Its load-time value is replaced in onCreate, by the name
     * watcher, and on submit.
     */
    public static String groupId = FIDFirebaseMessagingService.deviceId;
    private Button confirmButton = null;
    private EditText nameEdit = null;
    private EditText descriptionEdit = null;
    private GroupStorage groupSyncer;
    private WebView webView;
    private Button actionButton;
    private Button firstButton;
    private CircleImageView groupImage;
    private String action;
    // Declare a flag to track whether we're currently submitting the form
    private boolean submitting = false;
    private String groupName;
    private String groupDescription;
    private String groupPassword;
    /**
     * Built from the load-time groupId. onCreate rebuilds it once deviceId has been reloaded.
     */
    private String htmlContent = "<b>here is the group ID:</b><p>" + groupId + "</p>";
    private ProgressBar progressBar;
    private Uri imageUri;


    /**
     * Returns the trimmed upper-case name even when it fails the character check; the toast is
     * only a warning. If reading the field throws, the string "null" is returned.
     */
    private String getGroupName() {
        String groupName = "null";
        try {
            groupName = nameEdit.getText().toString().trim().toUpperCase();
            if (!EquationParser.isWordOrSpaces(groupName)) {
                Toast.makeText(this, getResources().getString(R.string.ErrorMakesurenameiscorrectcharacter), Toast.LENGTH_LONG).show();
            }
        } catch (Exception ignored) {

        }
        return groupName;
    }

    /**
     * Returns the File where the image of a group is stored, creating the folder if needed.
     *
     * @param context    The Android context.
     * @param groupName  The name of the group.
     * @return The File for the group's image, or null if the folder cannot be created.
     */
    public static File getGroupImageFile(Context context, String groupName) {
        File externalStorageDir;
        // Get the external storage directory
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q (API 29) the image goes in app-specific storage; before that, in shared
            // external storage.
            externalStorageDir = new File(context.getExternalFilesDir("files/image"),"GroupsProfit");
        } else {
            externalStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Grafcet Studio/image/camera/" + "GroupsProfit");

        }
        File appFolder = new File(externalStorageDir.getPath());
        // Check if the directory exists, otherwise create it
        if (!appFolder.exists() && !appFolder.mkdirs()) {
            // If the directory cannot be created, return null
            return null;
        }

        // Build the image file path from the group name
        File file = new File(appFolder.getPath() + File.separator + groupName + ".jpg");
        return file;
    }

    @Override
    public void onComplete() {
        // Reset the flag to indicate that we're no longer submitting the form
        submitting = false;
        hideProgress();
        Intent intent = new Intent();
        intent.putExtra("GROUP_NAME", groupName);
        intent.putExtra("GROUPE_DESCRIPTION", groupDescription);
        intent.putExtra("GROUP_ID", groupId);
        intent.putExtra("GROUP_PASSWORD", groupPassword);
        setResult(Activity.RESULT_OK, intent);
        // Finish the activity to return to the previous activity
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 matches the one used in takePicture.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // From N the camera wrote into a MediaStore entry, so its content is copied into the
            // group image file here. Below N the camera already wrote into that file.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                try (OutputStream outputStream = new FileOutputStream(getGroupImageFile(this,getGroupName()));
                     InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                    StorageHelper.copyStream(inputStream,outputStream);
                    getContentResolver().delete(imageUri, null, null);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            // Set the image in the ImageView
            groupImage.setImageURI(Uri.fromFile(getGroupImageFile(getBaseContext(),getGroupName())));
            // Example: name "LINE A" gives ".../GroupsProfit/LINE A.jpg".
            String groupName = nameEdit.getText().toString().trim().toUpperCase();
            String fileName = getGroupImageFile(this, groupName).getPath();

            // Source and destination are the same path, so the image is resized in place.
            ImageResizer.scaleAndSave(this,fileName,fileName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        action = intent.getStringExtra("action");
        ScreenOrientationHelper.lockOrientation(this);

        // Sets the content view of the activity to the "create_group_activity" layout
        setContentView(R.layout.create_group_activity);
        // Sets the title of the activity to "New group"
        setTitle("New group");
        initProgressBar(R.id.progressBar);
        webView = findViewById(R.id.my_id_view);
        // deviceId must be reloaded before groupId and htmlContent are derived from it.
        FIDFirebaseMessagingService.deviceId = StorageHelper.readDatabaseFile(this, "data4.encrypted").trim();
        groupId = FIDFirebaseMessagingService.deviceId;
        htmlContent = "<b>here is the group ID:</b><p>" + FIDFirebaseMessagingService.deviceId + "</p>";
        groupSyncer = new GroupStorage(this);
        groupImage = findViewById(R.id.imageView1);
        firstButton = findViewById(R.id.button1);
        actionButton = findViewById(R.id.button2);

        nameEdit = findViewById(R.id.editText1);
        // While typing, the ID preview is deviceId plus the upper-cased text, with spaces kept.
        // Only the ID built on submit goes through replaceSpaces.
        nameEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // The ID includes user-typed text and goes into HTML, so it is encoded.
                htmlContent = "<b>here is the group ID:</b><p>" + TextUtils.htmlEncode(String.valueOf(groupId)) + "</p>";
                webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                groupId = FIDFirebaseMessagingService.deviceId + s.toString().toUpperCase();
            }
        });
        descriptionEdit = findViewById(R.id.editText2);
        // Requires the "action" extra; a null value throws here.
        if (action.equals("settings")) {
            setTitle("Settings");
            nameEdit.setText(intent.getStringExtra("name"));
            descriptionEdit.setText(intent.getStringExtra("description"));
            groupId = intent.getStringExtra("groupID");
            // This group name gets a bundled logo instead of a stored image file.
            if (intent.getStringExtra("name").equals("LPTECH FORUM")) {
                groupImage.setImageResource(R.drawable.lptech_logo);
            } else {
                StorageHelper storageHelper = new StorageHelper();
                groupImage.setImageURI(Uri.fromFile(storageHelper.getGroupImageFile(this.getBaseContext(), intent.getStringExtra("name"))));
            }
            // An ID containing this device's ID marks the group as created here. Other members get
            // a read-only view with an Actualize button.
            if (!groupId.contains(FIDFirebaseMessagingService.deviceId)) {
                firstButton.setEnabled(false);
                nameEdit.setEnabled(false);
                descriptionEdit.setEnabled(false);

                firstButton.setVisibility(View.INVISIBLE);
                nameEdit.setVisibility(View.INVISIBLE);
                descriptionEdit.setVisibility(View.INVISIBLE);
                actionButton.setText(getResources().getString(R.string.Actualize));
                htmlContent = "<h2>" + TextUtils.htmlEncode(String.valueOf(intent.getStringExtra("name"))) + "</h2>" +
                        "<b>" + TextUtils.htmlEncode(String.valueOf(intent.getStringExtra("description"))) + "</b>" +
                        "<h2> </h2>" +
                        "<b>Host ID:</b><p>" + TextUtils.htmlEncode(String.valueOf(groupId)) + "</p>";
            } else {
                firstButton.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.VISIBLE);
                descriptionEdit.setVisibility(View.VISIBLE);

                firstButton.setEnabled(true);
                actionButton.setEnabled(true);
                descriptionEdit.setEnabled(true);
                actionButton.setText("Ok");
                htmlContent = "<b>here is the group ID:</b><p>" + TextUtils.htmlEncode(String.valueOf(groupId)) + "</p>";
            }
            // In settings the name stays read-only in both branches.
            nameEdit.setEnabled(false);

        }
        // Initializes the confirmButton field to the corresponding Button view in the layout
        confirmButton = findViewById(R.id.button2);

        // Sets an onClick listener for the confirmButton field
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the creating device can submit. For others the click does nothing.
                if (groupId.contains(FIDFirebaseMessagingService.deviceId)) {
                    // The flag stays set until onComplete, so repeated taps during the download
                    // are ignored.
                    if (!submitting) {
                        try {
                            groupName = nameEdit.getText().toString().trim().toUpperCase();
                            groupDescription = descriptionEdit.getText().toString().trim();
                            groupPassword = "1234";
                            if (EquationParser.isWordOrSpaces(groupPassword)) {
                                if (EquationParser.isWordOrSpaces(groupName)) {
                                    // Set the flag to indicate that we're submitting the form
                                    submitting = true;
                                    firstButton.setEnabled(false);
                                    // Built from the name after replaceSpaces with 'g', then
                                    // upper-cased. It then differs from the typing preview
                                    // whenever the name has spaces.
                                    groupId = FIDFirebaseMessagingService.deviceId + EquationParser.replaceSpaces(groupName, 'g').toString().toUpperCase();
                                    htmlContent = "<b>here is the group ID:</b><p>" + TextUtils.htmlEncode(String.valueOf(groupId)) + "</p>";
                                    showProgress();
                                    List<String> groupCoordinates = new ArrayList<>();
                                    // The positions are fixed: 0 name, 1 ID, 2 password, 3
                                    // description. Readers of data6.encrypted depend on this
                                    // order.
                                    groupCoordinates.add(0, groupName);
                                    groupCoordinates.add(1, groupId);
                                    groupCoordinates.add(2, groupPassword);
                                    groupCoordinates.add(3, groupDescription);
                                    org.apache.commons.io.FileUtils.writeLines(StorageHelper.getDatabaseFile(AddGroupActivity.this, "data6.encrypted"), groupCoordinates);// List of groups
                                    // Download group information from the server
                                    groupSyncer.downloadGroupInfo(AddGroupActivity.this);
                                } else {
                                    Toast.makeText(AddGroupActivity.this, getResources().getString(R.string.ErrorMakesurenameiscorrectcharacter), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(AddGroupActivity.this, getResources().getString(R.string.ErrorNotusespecialcharacter), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            // Handle any errors here
                            e.printStackTrace();
                            submitting = false;
                            hideProgress();
                            firstButton.setEnabled(true);
                            Toast.makeText(AddGroupActivity.this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
    }

    /**
     * Called when the user responds to a permission prompt.
     *
     * @param requestCode  The request code passed in the call to requestPermissions().
     * @param permissions  The requested permissions.
     * @param grantResults The results of the permission grant, that is, where the user has either granted or
     *                     denied each requested permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check whether the first requested permission has been granted
        if (requestCode == 0) {
            // Request code 0 matches the permission request in takePicture.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The result of the second permission is read but not used
                int grantResult2 = grantResults[1];
            }
        }
    }

    public void hideProgress() {
        if(progressBar != null) progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Must run after setContentView, because it looks the bar up in the inflated layout.
     */
    public void initProgressBar(int id) {
        this.progressBar = findViewById(id);
    }

    /**
     * Takes a picture of the group using the device's camera.
     *
     * @param view The view that calls this method.
     */
    public void takePicture(View view) {
        // Check if the user is the admin of the group
        if (groupId.contains(FIDFirebaseMessagingService.deviceId)) {
            // Check if the group name is valid before taking a picture
            boolean isNameValid = EquationParser.isWordOrSpaces(nameEdit.getText().toString().trim().toUpperCase());
            if (!isNameValid) {
                // If the group name is not valid, show an error message
                Toast.makeText(this, getResources().getString(R.string.Writegroupenamebefore), Toast.LENGTH_LONG).show();
            } else {
                // Request permissions if they were not already granted
                int grantCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
                // If the "CAMERA" permission is not granted, request it
                if (grantCheck != PackageManager.PERMISSION_GRANTED) {
                    // The permission has not been granted, so request it.
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0 /* request code */);
                }

                try {
                    Intent photoIntent;
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        // Create a new ContentValues object to store metadata about the image
                        ContentValues values = new ContentValues(1);
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
                        // Insert the image metadata into the MediaStore and get the resulting Uri
                        imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        // Create an intent to take a picture with the camera
                        photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        photoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    }else {
                        photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // Below N the camera writes straight into the group image file, so
                        // onActivityResult skips the copy.
                        imageUri = Uri.fromFile( getGroupImageFile(getBaseContext(),getGroupName()));
                        photoIntent.putExtra(MediaStore.EXTRA_OUTPUT,imageUri);
                    }
                    startActivityForResult(photoIntent, 100);
                } catch (Exception e) {
                    // Handle any errors here
                    e.printStackTrace();
                    Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public void showProgress() {
        if(progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

}
