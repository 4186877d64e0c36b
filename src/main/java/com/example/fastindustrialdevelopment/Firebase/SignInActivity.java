/*
 * Sign-in screen that logs the user in by email and password, creating the account when sign-in
 * fails, then stores the uid and username locally and opens MainActivity. The button first checks
 * whether a username is already recorded and, if one is and it differs from the typed email's
 * local part, refuses to go on. A Firebase user already signed in when the activity starts goes
 * straight through handleSignedInUser. Storage permissions are requested on creation; refusing
 * them brings up a dialog that either asks again or closes the activity.
 */
package com.example.fastindustrialdevelopment.Firebase;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.fastindustrialdevelopment.Util.ConfirmListener;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.EquationParser;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.ScreenOrientationHelper;
import com.example.fastindustrialdevelopment.FileManager.ResultCallback;
import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.grafcetstudio.R;

public class SignInActivity extends BaseProgressActivity implements View.OnClickListener {

    private static final String TAG = "SignInActivity";
    private TextView signUpButton;
    private EditText emailField;
    private EditText passwordField;
    private FirebaseAuth auth;
    private FirestoreDataStore dataStore;
    private ProgressDialog progressDialog;

    /**
     * Requests storage read/write and vibrate permissions together, but only while write access is
     * not yet granted; request code 0 is matched in onRequestPermissionsResult.
     */
    private void requestStoragePermissions() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.VIBRATE
            };
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    /**
     * Requests the instance id and logs a warning if the request fails.
     */
    private void retrieveInstanceId() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                        }
                    }
                });
    }

    /**
     * Records the uid as the device id, heads to MainActivity, then saves the username to
     * data5.encrypted and the uid to data4.encrypted, which FirestoreDataStore reads on
     * construction. finish() inside goToMainActivity only schedules the close, so the writes after
     * it still run.
     */
    private void handleSignedInUser(FirebaseUser user) {
        FIDFirebaseMessagingService.deviceId = user.getUid();
        goToMainActivity();
        String username = extractUsername(user.getEmail());
        EquationParser equationParser = new EquationParser();
        equationParser.format(username);
        StorageHelper.writeDatabaseFile(this, "data5.encrypted", username);
        StorageHelper.writeDatabaseFile(this, "data4.encrypted", FIDFirebaseMessagingService.deviceId);
    }

    private void goToMainActivity() {
        StorageHelper.ensureProfitDir(this);
        // The dialog is dismissed before leaving so the finishing activity does not leak its
        // window.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Validates the fields, disables the button and tries to sign in; any failure, including a
     * wrong password, falls through to signUp, which tries to create an account with the same
     * credentials.
     */
    private void signIn() {
        Log.d(TAG, "signIn");
        if (!validateInputs()) {
            return;
        }

        signUpButton.setEnabled(false);
        showProgressBar();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.d(TAG, "signIn:onComplete:" + task.isSuccessful());
                        hideProgressBar();
                        if (task.isSuccessful()) {
                            handleSignedInUser(task.getResult().getUser());
                        } else {
                            signUp();
                        }
                    }
                });
    }

    private void signUp() {
        Log.d(TAG, "signUp");
        if (!validateInputs()) {
            return;
        }
        signUpButton.setEnabled(false);

        showProgressBar();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // If creation also fails, for example because the email already belongs to an account with
        // another password, only the button is re-enabled and no error is shown.
        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        Log.d(TAG, "createUser:onComplete:" + task.isSuccessful());
                        hideProgressBar();
                        if (task.isSuccessful()) {
                            handleSignedInUser(task.getResult().getUser());
                        } else {
                            signUpButton.setEnabled(true);
                        }
                    }
                });
    }

    private String extractUsername(String email) {
        if (email.contains("@")) return email.split("@")[0];
        return email;
    }

    /**
     * Marks each empty field with a "Required" error and clears the error on filled ones; both
     * fields are checked, so both errors can show at once.
     */
    private boolean validateInputs() {
        boolean valid = true;

        String email = emailField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            emailField.setError("Required");
            valid = false;
        } else {
            emailField.setError(null);
        }
        String password = passwordField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            passwordField.setError("Required");
            valid = false;
        } else {
            passwordField.setError(null);
        }

        return valid;
    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button is handled, and it is the only view given this listener in
        // onCreate.
        if (v.getId() == R.id.buttonSignUp) {
            String username = extractUsername(emailField.getText().toString());
            signUpButton.setEnabled(false);
            // A non-cancelable dialog blocks input while the stored-username check runs.
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getResources().getString(R.string.PleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.show();
            StorageHelper.checkFileExists(this, dataStore, "data5.encrypted", new ResultCallback() {
                @Override
                public void onResult(String value, boolean exists) {
                    signUpButton.setEnabled(true);
                    // The check answers with a string; only a successful check whose value is
                    // "true" in any letter case, after trimming, leads to comparing names.
                    if (exists && Boolean.valueOf(value.trim())) {
                        StorageHelper.readDatabaseFileAsync(SignInActivity.this, dataStore, "data5.encrypted", new ResultCallback() {
                            @Override
                            public void onResult(String name, boolean found) {
                                if (found) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                    if (username.equals(name)) {
                                        signIn();
                                    } else {
                                        new DialogHelper(SignInActivity.this)
                                                .showMessage("", getResources().getString(R.string.vousnavezdroitaunseulcompte));
                                    }
                                }
                            }
                        });
                    } else {
                        // No recorded name, or a failed check, lets sign-in go ahead straight
                        // away.
                        progressDialog.dismiss();
                        progressDialog = null;
                        signIn();
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        androidx.multidex.MultiDex.install(this);
        ScreenOrientationHelper.lockOrientation(this);
        setContentView(R.layout.activity_sign_in);
        retrieveInstanceId();
        auth = FirebaseAuth.getInstance();
        // The data store reads the stored id and name now, so it holds the values from the last
        // sign-in on this device.
        dataStore = new FirestoreDataStore(this);
        // The one-account check keys on this device's id: the uid last signed in here.
        FIDFirebaseMessagingService.deviceId = StorageHelper.readDatabaseFile(this, "data4.encrypted").trim();
        // Binding here lets signIn and signUp show and hide the bar; before binding those calls do
        // nothing.
        bindProgressBar(R.id.progressBar);
        signUpButton = findViewById(R.id.buttonSignUp);
        signUpButton.setOnClickListener(this);
        emailField = findViewById(R.id.fieldEmail);
        passwordField = findViewById(R.id.fieldPassword);
        requestStoragePermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            // Access counts as granted if either of the first two entries, read or write storage,
            // was granted; vibrate is not required.
            if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                return;
            }

            // When both storage permissions were refused, confirming the dialog requests them
            // again and the other choice closes the activity.
            new DialogHelper(this).showAlertDialog(
                    this,
                    getResources().getString(R.string.Warning),
                    getResources().getString(R.string.GrafcetStudiocannotworkwithoutthisfonctionnality),
                    android.R.drawable.ic_menu_help,
                    "Next",
                    "close app",
                    new ConfirmListener() {
                        @Override
                        public void onConfirmed(boolean confirmed) {
                            if (confirmed) requestStoragePermissions();
                            else finish();
                        }
                    });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A session kept from an earlier run skips the form and goes straight to MainActivity.
        if (auth.getCurrentUser() != null) {
            handleSignedInUser(auth.getCurrentUser());
        }
    }

}
