/*
 * Hosts AsmFragment and receives the result of the target chooser. The fragment starts the chooser
 * with request code 9. When the chooser returns OK, the chosen target decides which generated code
 * from BaseSurface is loaded into the editor through MainActivity.asmFragment. For the arduino
 * target, the code is also copied to the clipboard and exported to a file, and a dialog offers to
 * open another app to use it.
 */
package com.example.fastindustrialdevelopment.ASMPart;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.Util.About.AppActions;
import com.example.fastindustrialdevelopment.Util.ConfirmListener;
import com.example.fastindustrialdevelopment.Util.DialogHelper;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.grafcetstudio.R;

public class GenerateActivity  extends FragmentActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 9 is handled, which is the code AsmFragment.openTargetChooser uses.
        switch (requestCode) {
            case 9:
                if (resultCode == RESULT_OK) {
                    // The result must carry a "target" extra. A missing extra is null, and
                    // switching on a null String throws NullPointerException. Values other than
                    // ASM and arduino pass through the switch with no effect.
                    MainActivity.targetLanguage = data.getStringExtra("target");
                    switch (MainActivity.targetLanguage) {
                        case "ASM":
                            MainActivity.asmFragment.onValueSelected(BaseSurface.mainCode);
                            break;
                        case "arduino":
                            MainActivity.asmFragment.onValueSelected(BaseSurface.setupCode);
                            // copy the text to clipboard
                            AppActions ChooseInaRaspb = new AppActions(this);
                            ChooseInaRaspb.copyText(BaseSurface.setupCode);
                            DialogHelper dialog = new DialogHelper(this);
                            dialog.showAlertDialog(this, "Arduino",
                                    getResources().getString(R.string.PasteThisCodeInArduinoDroid),
                                    R.drawable.program, "televerser",
                                    getResources().getString(R.string.Cancel), new ConfirmListener() {
                                        @Override
                                        public void onConfirmed(boolean confirmed) {
                                            // Both choices export the .ino file, because the
                                            // export runs after the if/else.
                                            if (confirmed) {
                                                AppActions util = new AppActions(GenerateActivity.this);
                                                // Opens the given app package, or its store page.
                                                util.openAppOrStore("name.antonsmirnov.android.arduinodroid2");
                                                Toast.makeText(GenerateActivity.this, getResources().getString(R.string.CopiedCode), Toast.LENGTH_LONG).show();
                                            } else {
                                                DialogHelper dialog = new DialogHelper(GenerateActivity.this);
                                                // Tells the user where the exported file can be
                                                // found.
                                                dialog.showMessage(getResources().getString(R.string.AccessFile), "Grafcet Studio/release/Arduino/" + MainActivity.currentProjectName + ".ino");
                                            }
                                            StorageHelper storeHelper = new StorageHelper();
                                            storeHelper.exportArduinoFile(getBaseContext(), BaseSurface.setupCode);
                                        }
                                    });

                            break;
                    }
                    // Reset after every OK result, so targetLanguage reads ASM once the result is
                    // handled, whichever target was chosen.
                    MainActivity.targetLanguage = "ASM";
                }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start, because after recreation the framework
        // restores the existing fragment and adding another would give two.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, new AsmFragment());
            transaction.commit();
        }
    }
}
