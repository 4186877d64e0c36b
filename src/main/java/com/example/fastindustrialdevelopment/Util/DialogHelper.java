/*
 * Builds and shows Android AlertDialogs for confirmations, deletions, messages, help and lock
 * state, and routes each button press to a caller's listener or to a surface's lock flag. The
 * constructor chosen sets which context the dialogs that take no Context argument use. It also
 * sets which surface showUnlockDialog targets: a Build2DSurface or RunSurface constructor sets
 * exactly one of isBuilder and isRunner, while the Context constructor leaves both false. Methods
 * that take their own Context build on that argument instead of the stored one. Each dialog is
 * created and shown at once, and nothing is kept between calls.
 */
package com.example.fastindustrialdevelopment.Util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.example.fastindustrialdevelopment.Build2D.Build2DSurface;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.Util.WorkGroup.WorkCallback;
import com.grafcetstudio.R;

public class DialogHelper{
    /**
     * When a surface constructor was used, exactly one of isBuilder and isRunner is true; they
     * pick which surface's locked flag showUnlockDialog writes.
     */
    private boolean isBuilder = false;
    private boolean isRunner = false;
    private Build2DSurface builder;
    private RunSurface runner;
    /**
     * Supplies button label strings and backs showMessage and showHelpDialog; when a surface is
     * given, its context is taken.
     */
    private final Context context;

    public DialogHelper(Context context){
        this.context = context;
    }
    public DialogHelper(Build2DSurface builder){
        this.builder = builder;
        this.isBuilder = true;
        this.isRunner = false;
        this.context = builder.getContext();
    }
    public DialogHelper(RunSurface runner){
        this.isBuilder = false;
        this.isRunner = true;
        this.runner = runner;
        this.context = runner.getContext();
    }

    /**
     * Shows a Yes/No dialog and reports the choice to the listener.
     */
    public void showConfirmDialog(Context context, String title, String message, ConfirmListener listener){
        // The dialog is not cancelable, so back presses and outside taps don't close it, and it is
        // answered through Yes or No.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.Yes),new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog,int id) {
                        // The listener runs before dismiss, so its work happens while the dialog
                        // is still on screen.
                        listener.onConfirmed(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.No),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        listener.onConfirmed(false);
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * On Yes, the action string picks the callback method: "ALL_DELETE" calls onProgress, "DELETE"
     * calls onStart, and any other value only closes the dialog. No just cancels and never touches
     * the callback.
     */
    public void showDeleteDialog(Context context, String title, String message, final WorkCallback callback, final String  action){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.stat_sys_warning);

        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Work
                        if (action.equals("ALL_DELETE"))
                        {
                            callback.onProgress();
                        }
                        else if(action.equals("DELETE"))
                        {
                            callback.onStart();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Unlike showConfirmDialog, this dialog is cancelable and takes caller-chosen labels and icon.
     * Closing it with back or an outside tap runs the empty cancel listener, so the
     * ConfirmListener is not called in that case.
     */
    public void showAlertDialog(Context context, String title, String message, int icon, String positive, String negative, final ConfirmListener listener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setIcon(icon);
        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {

            }
        });
        AlertDialog alertDialog;
        alertDialogBuilder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        listener.onConfirmed(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        listener.onConfirmed(false);
                        dialog.cancel();
                    }
                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Builds on the stored context and has no buttons, so the user closes it with back or an
     * outside tap, which the builder allows by default.
     */
    public void showMessage(String title, String msg){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.create().show();
    }
    /**
     * Needs one of the surface constructors. Unlock sets that surface's locked to false and
     * Staylock sets it to true, while closing with back leaves locked as it was.
     */
    public void showUnlockDialog(String title, String message){
        AlertDialog.Builder builder = null;
        if(isRunner){
            // The dialog is built on the surface's activity, while the button labels still come
            // from the stored context.
            builder = new AlertDialog.Builder(runner.activity);
        }else if(isBuilder){
            builder = new AlertDialog.Builder(this.builder.activity);
        }
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.stat_sys_warning);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(context.getResources().getString(R.string.Unlock), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(isRunner) {
                            runner.locked = false;
                        }else if(isBuilder){
                            // DialogHelper.this is required because the local AlertDialog.Builder
                            // named builder hides the surface field inside this method.
                            DialogHelper.this.builder.locked = false;
                        }
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.Staylock), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(isRunner) {
                            runner.locked = true;
                        }else if(isBuilder){
                            DialogHelper.this.builder.locked = true;
                        }
                    }
                });
        builder.create().show();

    }

    /**
     * Like showMessage but with the help icon. MacroChooserDialog calls it with an empty title to
     * report a missing macro.
     */
    public void showHelpDialog(String title, String message){

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_menu_help);
        builder.setMessage(message)
                .setCancelable(true);
        builder.create().show();
    }

}
