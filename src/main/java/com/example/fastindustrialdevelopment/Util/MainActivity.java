/*
 * Runs the app's main screen. A swipeable pager holds the IO block, simulation and 2D build
 * fragments, and a navigation drawer drives the project life cycle: new, open, rename, save, share
 * and close. The open project is tracked by the static currentProjectName, where "emptyProjet"
 * means none is open, and most actions check it before doing anything. Saving sends command
 * strings to the registered TextListeners and then asks the IO and simulation fragments to save.
 * Closing writes reset state files, holds progress dialogs from a background thread, then calls
 * onComplete through the static instance to clear shared static state and leave. Code generation
 * compiles BaseSurface.mainCode with an AsmParser into a hex file or an upload path, and
 * onActivityResult routes each sub-activity result by its request code.
 */
package com.example.fastindustrialdevelopment.Util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.example.fastindustrialdevelopment.ASMPart.AsmFragment;
import com.example.fastindustrialdevelopment.ASMPart.AsmParser;
import com.example.fastindustrialdevelopment.ASMPart.AssemblyResult;
import com.example.fastindustrialdevelopment.ASMPart.GenerateActivity;
import com.example.fastindustrialdevelopment.ASMPart.HexFileTask;
import com.example.fastindustrialdevelopment.Build2D.Build2DSurface;
import com.example.fastindustrialdevelopment.Build2D.workspace.BlockRegistry;
import com.example.fastindustrialdevelopment.FileManager.StorageHelper;
import com.example.fastindustrialdevelopment.Firebase.FIDFirebaseMessagingService;
import com.example.fastindustrialdevelopment.IOBlockPart.BaseSurface;
import com.example.fastindustrialdevelopment.IOBlockPart.IoBlockProgrammingFragment;
import com.example.fastindustrialdevelopment.IOBlockPart.WireConnectionHandler;
import com.example.fastindustrialdevelopment.IOBlockPart.assembly.MacroRegistry;
import com.example.fastindustrialdevelopment.IOBlockPart.block.BlockStore;
import com.example.fastindustrialdevelopment.IOBlockPart.blockui.InitStepBlockView;
import com.example.fastindustrialdevelopment.SimulationPart.ActivityResultListener;
import com.example.fastindustrialdevelopment.SimulationPart.RunFragment;
import com.example.fastindustrialdevelopment.SimulationPart.RunSurface;
import com.example.fastindustrialdevelopment.SimulationPart.registry.RunState;
import com.example.fastindustrialdevelopment.Util.About.AboutActivity;
import com.example.fastindustrialdevelopment.Util.About.AppActions;
import com.example.fastindustrialdevelopment.Util.WorkGroup.GroupActivityList;
import com.example.fastindustrialdevelopment.bootloader._1_view_and_controler.BootLoaderActivity;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.grafcetstudio.R;

import app.callbacks.MessageListener;
import app.callbacks.TextListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,MessageListener, ActionCallback{
	
	/**
	 * The sentinel "emptyProjet" means no project is open, and nearly every menu action compares
	 * against it. New, open and rename flows set the name. onComplete and onDestroy put the
	 * sentinel back. The field is static, so other classes read the same value.
	 */
	public static String currentProjectName = "emptyProjet";
	/**
	 * onclickGenrate sets this to true and onclickProgram sets it to false, each just before
	 * calling generateFirmware.
	 */
	public static boolean generateHex = true;
	// read by AssemblyGenerator: false places the vectors at 0x800 for the bootloader
	public static boolean withoutBootloader = false;

	/**
	 * This holds the target only while the request-9 result is handled. That branch switches on it
	 * and then sets it back to "ASM".
	 */
	public static String targetLanguage = "ASM";

	/**
	 * The progress bar is shown while a HexFileTask runs and hidden when the task finishes or
	 * aborts.
	 */
	public ProgressBar progressBar;
	private boolean busy;
	
	// les variables contenants les chemins du stockage interne des differents etat
	public static String runCloseStateFile = "runcloseState.txt";
	/**
	 * These are the default names used before any project file is opened. Opening a .fid file
	 * replaces them with names prefixed by the project, with a different suffix pattern, so
	 * "runcloseState.txt" becomes for example "motorRunPartCloseState.txt".
	 */
	public static String build2dCloseStateFile = "build2dcloseState.txt";
	public static String ioCloseStateFile = "iocloseState.txt";
	
	/**
	 * The cache counter files are written as "0" whenever the close states are saved or reset.
	 */
	public static String runCacheCountFile = "RunPartCacheMemoryCount.txt";
	public static String ioCacheCountFile = "IOPartCacheMemoryCount.txt";
	public static String build2dCacheCountFile = "BUILD2DPartCacheMemoryCount.txt";
	
	private FirebaseAnalytics analytics;
	private TextView titleView;
	
	//les differents fragment
	public IoBlockProgrammingFragment ioFragment;
	/**
	 * Unlike the other two fragments this one is static, so releaseResources destroys it
	 * explicitly and onCreate creates a fresh one.
	 */
	public static AsmFragment asmFragment;
	public RunFragment simulationFragment;
	/**
	 * These listeners receive plain command strings: "new projet", "open projet", "save projet"
	 * and "close projet". resetState replaces the list, which drops every listener registered
	 * until then.
	 */
	public List<TextListener> listeners = new ArrayList<TextListener>();
	
	//rappel qui recoit le code genere
    public static ValueCallback valueCallback;

	// les instance de differents listener
	public static ActivityResultListener firstPartResultHandler, secondPartResultHandler, thirdPartResultHandler;
	/**
	 * The receiver is registered in onCreate for screen on and off, and unregistered in onDestroy
	 * when it is set.
	 */
	private ScreenOnOffBroadCastReciever screenReceiver;
	/**
	 * The reference is assigned at the very end of onCreate. The close thread uses it to reach
	 * onComplete.
	 */
	public static ActionCallback instance;
	/**
	 * Captured at construction so that anonymous listeners can use this activity as a Context.
	 */
	private Context appContext = this;

	// les variables de gestion du viewPager
	public static CustomViewPager viewPager;
	
	/**
	 * These dialog fields are shared between the UI thread, which creates and shows them, and the
	 * close or open threads, which dismiss them and null them out.
	 */
	private ProgressDialog closeDialog, saveDialog, cacheDialog;
	/**
	 * null means the last saveProject call finished the IO part without an exception. Otherwise it
	 * holds the exception text shown by the save menu item.
	 */
	private String ioSaveError;
	/**
	 * Set by onCompileError or by an exception in compileProject. Callers clear it after showing
	 * the failure dialog, so the next compile starts from false.
	 */
	private boolean compileFailed = false;
	private StringBuffer compileErrors;
	/**
	 * Created in onCreate with onCompileError as its error callback. compileProject needs it to
	 * exist.
	 */
	private AsmParser asmCompiler;
	//informations sur la resolution de l'ecran
	public static int screenWidth, screenHeight, halfScreenHeight, actionBarHeight;

	/**
	 * Reads the body of the message's notification part and shows it as a short toast. onCreate
	 * registers this activity as FIDFirebaseMessagingService.messageHandler. Only the Toast is
	 * posted to the UI thread, so this can be called from any thread.
	 */
	@Override
	public void onMessage(com.google.firebase.messaging.RemoteMessage message) {
		final String text = message.getNotification().getBody().toString();
		runOnUiThread(new Runnable() {
			  public void run() {
				  Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
			  }
		 });
	}
	
	/**
	 * Back goes through the same handling as the drawer's close item. An open drawer is closed;
	 * otherwise closing the project starts. The default back behaviour of the superclass is never
	 * called here.
	 */
	@Override
	public void onBackPressed() {
		handleCloseRequest();
	}

	// cette methode remet a zero tout ce qui a deja ete enregistrer 
	private void resetState(){
		//etat vers 2D
		WireConnectionHandler.pendingConnect = false;
		// resetState puts the static state held by the IO, assembly, block, simulation and wiring
		// classes back to start values so the next project starts empty. It reads
		// ioFragment.surface, so it has to run while ioFragment is still set. That is why
		// onComplete calls it before releaseResources.
		WireConnectionHandler.pinDirection = " ";
		WireConnectionHandler.pinNature = " ";
		WireConnectionHandler.blockType = " ";
		
		//etat Assembler
		MacroRegistry.usedNames = new ArrayList<>();
		// Both macro name lists get new empty lists rather than being cleared, so any other holder
		// of the old lists keeps its contents.
		MacroRegistry.pendingNames = new ArrayList<>();
		
		// etat IO
		IoBlockProgrammingFragment.blockValues =  new LinkedHashMap<>();
		IoBlockProgrammingFragment.blockNames = new LinkedHashMap<>();

		// Both maps end up as new, empty LinkedHashMaps. Insertion order is kept once blocks are
		// added again.
		IoBlockProgrammingFragment.blockValues =  new LinkedHashMap<> ();
		IoBlockProgrammingFragment.blockNames = new LinkedHashMap<>();
		IoBlockProgrammingFragment.blockNames.clear();

		// A new boolean array starts with all ten entries false.
		IoBlockProgrammingFragment.enabledFlags = new boolean [10];

		BlockStore.items = new ArrayList<>();
		BlockStore.blocks = new ArrayList<>();
		
		//etat surface 2D
		ioFragment.surface.logWireDeleteListeners = new ArrayList<>();
		
		//etat simulation
        RunState.pendingBlocks = new ArrayList<>();
        // The simulation's pending blocks and components start empty for the next project.
        RunState.components = new ArrayList<>();
		
		//etat log assets simulation;
        RunSurface.logAssetWireDeleteListeners = new ArrayList<>();
        
        // These are the GSM and peripheral defaults: a 64-entry receive buffer, a baud rate of
        // "9600" held as a string, empty numbers and texts, and every optional module switched
        // off.
        InitStepBlockView.gsmReceivingSmsBufferSize = 64;
		InitStepBlockView.gsmBaudRate = "9600";
		InitStepBlockView.gsmCallNumber = "";
		InitStepBlockView.gsmSmsText = "";
		InitStepBlockView.gsmReadSmsBuffer = "";
		InitStepBlockView.gsmSmsNumber = "";
		InitStepBlockView.gsmEnabled = false;
		InitStepBlockView.uartSoftEnabled = false;
		InitStepBlockView.lcd16x2Enabled = false;
		InitStepBlockView.keypadEnabled = false;
		
		// A new list means no listener from the closed project is notified again.
		listeners = new ArrayList<TextListener>();

	}

	
	//cette methode enregiste un fichier contenant l'etat de chaque partie avant la fermeture du projet
	private void saveCloseStates(){
	
		// saveCloseStates marks every part's close-state file "true", sets all three cache
		// counters to "0", then calls StorageHelper.resetAll. resetCloseStates below writes the
		// same six files without that last call. The file names come from the static fields, so
		// after a .fid file has been opened they carry the project prefix.
		StorageHelper.writeInternalFile(this, "true", runCloseStateFile);
		StorageHelper.writeInternalFile(this, "true", build2dCloseStateFile);
		StorageHelper.writeInternalFile(this, "true", ioCloseStateFile);
		
		StorageHelper.writeInternalFile(this, "0", runCacheCountFile);
		StorageHelper.writeInternalFile(this, "0", ioCacheCountFile);
		StorageHelper.writeInternalFile(this, "0", build2dCacheCountFile);
		StorageHelper.resetAll(this);
		
	}
	/**
	 * Used when the project is saved under a new name. Close states and counters start over, but
	 * StorageHelper.resetAll is not called.
	 */
	private void resetCloseStates(){
		StorageHelper.writeInternalFile(this, "true", runCloseStateFile);
		StorageHelper.writeInternalFile(this, "true", build2dCloseStateFile);
		StorageHelper.writeInternalFile(this, "true", ioCloseStateFile);
		
		StorageHelper.writeInternalFile(this, "0", runCacheCountFile);
		StorageHelper.writeInternalFile(this, "0", ioCacheCountFile);
		StorageHelper.writeInternalFile(this, "0", build2dCacheCountFile);
	}
	//cette methode metre a zero certaines variables lors fermeture du projet
	private void closeProject(final String action){
		
        // closeProject expects "saveClose" or "closeOnly", and only "saveClose" adds the saving
        // dialog. The closing dialog is always shown. The cache dialog is shown only when a
        // project is open.
        closeDialog = new ProgressDialog(this);
        closeDialog.setMessage(getResources().getString(R.string.Closing));
        closeDialog.show();
		
        // The close-state files are written on the UI thread before the waiting thread starts.
        saveCloseStates();
        
        if(!currentProjectName.equals("emptyProjet")){
	        cacheDialog = new ProgressDialog(this);
	        cacheDialog.setMessage(getResources().getString(R.string.Cachesdeleting));
	        cacheDialog.show();
	    }
        
        if(action.equals("saveClose")){
        	saveDialog = new ProgressDialog(this);
			saveDialog.setMessage(getResources().getString(R.string.Savingprocess));
    	    saveDialog.show();
        }
        
        // Each dialog that was shown is held for 500 ms in turn before it is dismissed. A
        // "saveClose" of an open project therefore waits about 1500 ms before onComplete. A
        // "closeOnly" with no project open waits about 500 ms.
        new Thread(new Runnable() {
	         public void run(){
	        	if(action.equals("saveClose")){   	
	        		long ms = System.currentTimeMillis();
	     			while(System.currentTimeMillis() - ms < 500){} 
	     			// Nulling after dismissal means a dialog that was never created in this close
	     			// is skipped by the null check.
	     			if(saveDialog != null){
	     				saveDialog.dismiss();
	     				saveDialog = null;
	     			}
	        	}
    			if(!currentProjectName.equals("emptyProjet")){
	    			long ms = System.currentTimeMillis();
	     			while(System.currentTimeMillis() - ms < 500){} 
	     			if(cacheDialog != null){
	     				cacheDialog.dismiss();
	     				cacheDialog = null;
	     			}
	     		}
	    	   
     			long ms = System.currentTimeMillis();
     			while(System.currentTimeMillis() - ms < 500){} 
     			if(closeDialog != null){
     				closeDialog.dismiss();
     				closeDialog = null;
     			}	     
	         
     			// Reached through the static instance set at the end of onCreate, so this must not
     			// run before onCreate has completed. onComplete touches the fragments and finishes
     			// the activity, so it runs on the UI thread.
     			runOnUiThread(new Runnable() {
     				public void run() {
     					MainActivity.instance.onComplete();
     				}
     			});
	         
	         }
	     }).start();
		
}

    // cette methode libere les fragments et les surfaces graphiques
	private void releaseResources(){
		// releaseResources wraps each step in its own try, so a failure in one part, including a
		// NullPointerException from a fragment that is already null, still lets the later steps
		// run. The IO surface gets openSettings and then onDestroy. The simulation surface is
		// cleared before onDestroyed.
		try {
            ioFragment.surface.openSettings();
            ioFragment.surface.onDestroy();
		} catch (Exception e) {
		}
		try {
            simulationFragment.runSurface.clearAll();
            simulationFragment.runSurface.onDestroyed();
		} catch (Exception e) {
		}
		
		try {
			ioFragment = null;
		} catch (Exception e) {
		}
		try {
			// asmFragment is static, so it is destroyed and nulled here rather than left for the
			// next activity instance.
			asmFragment.onDestroy();
			asmFragment = null;
		} catch (Exception e) {
		}
		try {
			simulationFragment = null;
		} catch (Exception e) {
		}
		
	}

    // cette methode lance le compilateur a partir du menu
	public void onclickGenrate(View view){

		// Generating needs an open project. Otherwise only a message is shown.
		if(currentProjectName.equals("emptyProjet")){
			DialogHelper dialogHelper = new DialogHelper(MainActivity.this);
			dialogHelper.showMessage("", getResources().getString(R.string.CreateOpenaprojetbefore));
			return;
		}
		// Set before generateFirmware runs. onclickProgram makes the same call with false.
		generateHex = true;

		// The confirm dialog is built only inside onAction, so the user chooses only after
		// generateFirmware has reported back.
		ioFragment.surface.generateFirmware(new com.example.fastindustrialdevelopment.IOBlockPart.ActionCallback() {

			@Override
			public void onAction() {
				Intent intent = new Intent();
				DialogHelper dialogHelper = new DialogHelper(MainActivity.this);
				// A positive answer compiles the project and builds the hex file here. A negative
				// answer runs generateFirmware again and then opens GenerateActivity.
				dialogHelper.showConfirmDialog(MainActivity.this, getResources()
						.getString(R.string.gethexfile),
						getResources().getString(R.string.hexoreditor),
						new ConfirmListener() {

							@Override
							public void onConfirmed(boolean confirmed) {
								if(confirmed){
									// compileProject reports failure only through compileFailed
									// and compileErrors, so both are read right after it returns.
									// compileFailed is cleared once the dialog is shown.
									compileProject();
									if(compileFailed){
										DialogHelper dialogHelper = new DialogHelper(MainActivity.this);
								    	dialogHelper.showHelpDialog(getResources().getString(R.string.Compilationfailure),
												compileErrors.toString());
								    	compileFailed = false;
									}else{
										// HexFileTask is executed with the single argument 1. Its
										// listener shows the progress bar in onStart and hides it
										// in onFinished and onAborted.
										new HexFileTask(new HexFileTask.HexTaskListener() {
											@Override public void onStart() {
												progressBar.setVisibility(View.VISIBLE);
											}

                                            @Override public void onProgress(String msg) {
                                            }
											@Override public void onFinished(StringBuffer intelHex) {
												progressBar.setVisibility(View.INVISIBLE);
												intelHex.append("\n\n\n\n\n\n\n\n\n");
												StorageHelper storageHelper = new StorageHelper();
                                                // StorageHelper.exportHexFile writes the file. The
                                                // message that follows shows a fixed folder plus the
                                                // project name and ".hex", so project "motor" is
                                                // reported as ending in "motor.hex".
                                                storageHelper.exportHexFile(
														MainActivity.this,
														intelHex.toString());
												Toast.makeText(appContext,
														getResources().getString(R.string.filegenerate),
														Toast.LENGTH_SHORT).show();
												DialogHelper dialogHelper = new DialogHelper(appContext);
												dialogHelper.showMessage(
														getResources().getString(R.string.fileaccess),
														"Grafcet Studio/release/PIC18F67K22/"+currentProjectName+".hex");
											}

											@Override public void onAborted() {
												progressBar.setVisibility(View.INVISIBLE);
												// Only the toast is posted to the UI thread. The
												// progress bar is hidden on whatever thread calls
												// onAborted.
												runOnUiThread(new Runnable() {
													public void run() {
														Toast.makeText(appContext,
																getResources().getString(R.string.CompilerBuildCode),
																Toast.LENGTH_SHORT).show();
													}
												});
											}
										}).execute(1);
									}
								}
								else{
									// The dialog cannot be cancelled, so it stays until the second
									// generateFirmware call reports back and dismisses it.
									final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
									dialog.setMessage(getResources().getString(R.string.Firmwareextracting));
									dialog.setCancelable(false);
									dialog.show();
	
									ioFragment.surface.generateFirmware(new com.example.fastindustrialdevelopment.IOBlockPart.ActionCallback() {
										@Override public void onAction() {
											dialog.dismiss();
											dialog.cancel();

                                            Intent intent = new Intent(
													MainActivity.this,
                                                    GenerateActivity.class);
											startActivity(intent);

										}
									});
								}
							}
						});

			}
		});
	}

	// methode executer a la fermeture de l'application
	@Override
	protected void onDestroy() {
		
		// Resetting the static name means a later MainActivity in the same process starts with no
		// project open.
		currentProjectName = "emptyProjet";
		
        if (screenReceiver != null)
                unregisterReceiver(screenReceiver);
        // The handler is cleared only if it still points at this instance. A newer activity that
        // registered itself in its own onCreate keeps receiving messages.
        if (FIDFirebaseMessagingService.messageHandler == this)
                FIDFirebaseMessagingService.messageHandler = null;
	
		super.onDestroy();
	}

    // lance le projet vers MicrochipDroid-IPE pour l'upload dans le PIC
	public void onclickProgram(View view){
		
		// onclickProgram follows the same generate-then-compile path as onclickGenrate. It sets
		// generateHex to false and, on success, offers two upload routes instead of writing a hex
		// file.
		if(!currentProjectName.equals("emptyProjet")){
			
			final ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getResources().getString(R.string.Firmwareextracting));
			dialog.setCancelable(false);
			dialog.show();
			generateHex = false;
			ioFragment.surface.generateFirmware(new com.example.fastindustrialdevelopment.IOBlockPart.ActionCallback() {			
				@Override
				public void onAction() {
					// The compile runs inside the generateFirmware callback, after
					// BaseSurface.mainCode has been produced.
					compileProject();
							
					if(compileFailed){	
						
						DialogHelper dialogHelper = new DialogHelper(MainActivity.this);
				    	dialogHelper.showHelpDialog(getResources().getString(R.string.Compilationfailure),
								compileErrors.toString());
				    	// Cleared after the errors are shown, so the next program or generate
				    	// attempt is not reported as failed.
				    	compileFailed = false;
				    	
					}else{
						// To the board over its Bluetooth bootloader (request 7: enable Bluetooth, then
						// BootLoaderActivity) or through MicrochipDroid IPE.
						new DialogHelper(MainActivity.this).showAlertDialog(MainActivity.this, "", getResources().getString(R.string.send_program_by),
								R.drawable.program, "Bluetooth", "MicrochipDroid IPE", confirmed -> {
							if (confirmed) startActivityForResult(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE), 7);
							else launchMicrochipDroid();
						});
					}
					// The progress dialog closes in both branches, after the error dialog or the
					// choice dialog has been shown.
					busy = false;
					dialog.dismiss();
					dialog.cancel();						
				}
			});
			
		}else{
			DialogHelper dialogHelper = new DialogHelper(MainActivity.this);
			dialogHelper.showMessage("", getResources().getString(R.string.CreateOpenaprojetbefore));
		}					
	}

    // envoie un mail au support
	public void sendEmailClick(View view) {
	    // ACTION_SENDTO with a mailto Uri limits the chooser to email apps. The subject is a
	    // resource string followed by FIDFirebaseMessagingService.deviceId.
	    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
	            "mailto","contact@support.example", null));
	    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.Customer)+FIDFirebaseMessagingService.deviceId);
	    emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello,");
	    startActivity(Intent.createChooser(emailIntent,
	            getResources().getString(R.string.WritetoLPTECH)));
	}

    // ouvre le navigateur de fichiers
	public void openBrowser(String what){

		Intent intent;
		// Chooses between the two browser activities by exact string match. Anything other than
		// that one literal, including " ", opens BrowserActivity2. Both start with request code 2,
		// so the chosen file is handled by the file-opening branch of onActivityResult, and the
		// same string is passed along as the "where" extra.
		if(what.equals("From whatsapp")){
			intent  = new Intent(this, BrowserActivity.class);
		}else{
			intent  = new Intent(this, BrowserActivity2.class);
		}

		intent.putExtra("where", what);
		startActivityForResult(intent, 2);
	}


    // compile le code graphique
	private void compileProject() {
		// The generated code is first written to <project>.asm and then assembled from that file.
		// An exception during assembly also sets compileFailed, with its text as the error.
		StorageHelper.saveToMySave(this, BaseSurface.mainCode, currentProjectName+".asm");
		// Errors found while parsing come back through onCompileError, which onCreate passed to
		// the AsmParser. An exception is caught here instead, and its text replaces compileErrors.
		try {
			asmCompiler.assemble(StorageHelper.openMySaveReader(this,
                               currentProjectName+".asm"),this, false);
		} catch (Exception e) {
			compileFailed = true;
			compileErrors = new StringBuffer(String.valueOf(e));
		}
	}

	//cette methode gere la demande de fermeture de l'application
	private Boolean handleCloseRequest(){
		// There are three outcomes. An open drawer is only closed. With no project, closing starts
		// at once and true is returned. With a project, the user is asked first and false is
		// returned while the dialog is pending. onBackPressed ignores the return value.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }else{
  
            if (currentProjectName.equals("emptyProjet")) {
                closeProject("closeOnly");
                return true;
            }else{
            	 DialogHelper dialogHelper = new DialogHelper(this);
            	 dialogHelper.showAlertDialog(this, getResources().getString(R.string.Close), getResources().getString(R.string.Woulddoyoulikesaveandexit),
             			android.R.drawable.ic_menu_close_clear_cancel, getResources().getString(R.string.Yes), getResources().getString(R.string.No), new ConfirmListener() {

							@Override
							public void onConfirmed(boolean confirmed) {
								if(confirmed){
                                    // Saving runs to its end before closeProject starts, so the
                                    // "saveClose" dialogs appear after the save work has been
                                    // done.
                                    saveProject();
									closeProject("saveClose");
								}else{
                                    // Declining to save copies the last saved step counts back
                                    // into the temporary indexes. For example, if
                                    // RunFragment.savedStep is 4, RunState.tempIndex becomes 4
                                    // before the close starts.
                                    RunState.tempIndex = RunFragment.savedStep;
                                    BlockStore.tempIndex = IoBlockProgrammingFragment.savedStepCount;
									closeProject("closeOnly");
								}
							}
						});
            }
        }
        return false;
	}

    // NavigationView Bar
	@Override
	public boolean onNavigationItemSelected(MenuItem menuItem) {
		// Dispatches drawer items by id. Whichever branch runs, the drawer is closed afterwards
		// and true is returned so the item counts as handled.
		int id = menuItem.getItemId();

        if (id == R.id.save_to_name) {
			// Save-as moves to the first page and lets NewProjectDialog supply the new name. Its
			// callback resets close states and counters and updates the title, but does not notify
			// listeners.
			if(!currentProjectName.equals("emptyProjet")){
				
				viewPager.setCurrentItem(0);			
				NewProjectDialog newProjectDialog = new NewProjectDialog(
						MainActivity.this, new IntentCallback() {
							@Override
							public void onIntent(Intent data) {
								ScreenOrientationHelper.hideSystemUi(MainActivity.this);
								resetCloseStates();			
								currentProjectName = data.getStringExtra("projectName");
								
								titleView.setText(currentProjectName);
							}
						});
			}else{
				
				 DialogHelper dialogHelper = new DialogHelper(MainActivity.this);
				 dialogHelper.showMessage("", getResources().getString(R.string.CreateOpenaprojetbefore));
			}

		} else if (id == R.id.new_projet) {
			// With no project open, the new-project dialog opens directly. Otherwise the user must
			// first confirm dropping the current project.
			if(currentProjectName.equals("emptyProjet")){
				showNewProjectDialog();
			}else{
	            AlertDialog.Builder builder = new AlertDialog.Builder
	                    (this);
	            builder.setTitle(getResources().getString(R.string.NewProjet));
	            builder.setIcon(R.drawable.directory_icon);
	            builder.setMessage(getResources().getString(R.string.Areyousureyouwanttocancelcurrentprojet));
	            builder.setCancelable(true); // cancel by clicking outside
	            builder.setPositiveButton(getResources().getString(R.string.Yes),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog,
	                                            int which) {               
                                  // The three counters go back to zero so that no index from the
                                  // dropped project carries over.
                                  RunState.tempIndex = 0;
                                BlockStore.tempIndex = 0;
	                            BlockRegistry.saveCounter = 0;
	                        	showNewProjectDialog();
	                            dialog.dismiss();
	                        }
	                    });

	            // cancel button
	            builder.setNegativeButton(getResources().getString(R.string.No),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog,
	                                            int which) {
	                            dialog.cancel();
	                        }
	                    });
	            AlertDialog dialogCancel = builder.create();
	            dialogCancel.show();
			}
		} else if (id == R.id.save_projet) {
			// saveProject records an IO-part exception in ioSaveError, which is shown instead of
			// the success message. Exceptions in the simulation part are not reported here.
			if(!currentProjectName.equals("emptyProjet")){
                saveProject();
				
				DialogHelper dialogHelper1 = new DialogHelper(MainActivity.this);
				if (ioSaveError != null) {
					dialogHelper1.showHelpDialog(getResources().getString(R.string.Error), ioSaveError);
				} else {
					dialogHelper1.showMessage("", getResources().getString(R.string.ProjetSaved));
				}

				// Logs the same analytics event as onCreate after every save from this menu item,
				// whether or not an error was shown.
				logContentSelected();

			}else{
				
				DialogHelper dialogHelper = new DialogHelper(MainActivity.this);
				dialogHelper.showHelpDialog(getResources().getString(R.string.Warning), getResources().getString(R.string.CreateOpenaprojetbefore));
			}

		} else if (id == R.id.open_projet) {
			
			// The page switch happens before the project check, so it also happens when no project
			// is open.
			viewPager.setCurrentItem(0);
			if(!currentProjectName.equals("emptyProjet")){
				
	            AlertDialog.Builder builder = new AlertDialog.Builder
	                    (this);
	            builder.setTitle(getResources().getString(R.string.Open));
	            builder.setIcon(R.drawable.directory_icon);
	            builder.setMessage(getResources().getString(R.string.Woulddoyoulikesavethecurrentprojet));
	            builder.setCancelable(true); // cancel by clicking outside
	            builder.setPositiveButton(getResources().getString(R.string.Yes),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface paramDialogInterface,
	                                            int paramInt) {
	                        	
		        					saveProject();
                                    // cacheDialog is reused as the saving dialog. The background
                                    // thread holds it for 800 ms, then writes the close states and
                                    // opens the file browser, whose result arrives under request
                                    // code 2.
                                    cacheDialog = new ProgressDialog(MainActivity.this);
                                    cacheDialog.setMessage(
                                            getResources().getString(R.string.Savingprocess));
                                    cacheDialog.show();

		        					new Thread(new Runnable () {
								         public void run()
								         {
								        	long ms = System.currentTimeMillis();
								 			while(System.currentTimeMillis() - ms < 800){} 
								 			if(cacheDialog != null){
								 				cacheDialog.dismiss();
								 				cacheDialog = null;
								 			}
	                                        saveCloseStates();

								 			openBrowser(" ");
									    
								        	 paramDialogInterface.dismiss();
									     
								         }
								     }).start();
	                        }
	                    });

	            // cancel button
	            builder.setNegativeButton(getResources().getString(R.string.No),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface paramDialogInterface,
	                                            int paramInt) {
                                // Declining to save still writes the close states before browsing,
                                // so the state files are reset in both branches.
                                saveCloseStates();

	                        	openBrowser(" ");
	                        	paramDialogInterface.dismiss();
	                        }
	                    });
	            AlertDialog dialogCancel = builder.create();
	            dialogCancel.show();
	            
			}else{
				
				openBrowser(" ");
			}
		} else if (id == R.id.open_from_whatsapp) {
			// Works like the open item but starts BrowserActivity. The save branch waits 500 ms
			// instead of 800 ms, and neither branch writes the close states.
			if(!currentProjectName.equals("emptyProjet")){
				
	            AlertDialog.Builder builder = new AlertDialog.Builder
	                    (this);
	            builder.setTitle(getResources().getString(R.string.Open));
	            builder.setIcon(R.drawable.directory_icon);
	            builder.setMessage(getResources().getString(R.string.Woulddoyoulikesavethecurrentprojet));
	            builder.setCancelable(true); // cancel by clicking outside
	            builder.setPositiveButton(getResources().getString(R.string.Yes),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface paramDialogInterface,
	                                            int paramInt) {
		        					saveProject();
                                    cacheDialog = new ProgressDialog(MainActivity.this);
                                    cacheDialog.setMessage(
                                            getResources().getString(R.string.Savingprocess));
                                    cacheDialog.show();

		        					new Thread(new Runnable () {
								         public void run()
								         {
								        	long ms = System.currentTimeMillis();
								 			while(System.currentTimeMillis() - ms < 500){} 
								 			if(cacheDialog != null){
								 				cacheDialog.dismiss();
								 				cacheDialog = null;
								 			}
								 			
								 			openBrowser("From whatsapp");
									    
								        	 paramDialogInterface.dismiss();
									     
								         }
								     }).start();
	                        }
	                    });

	            // cancel button
	            builder.setNegativeButton(getResources().getString(R.string.No),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface paramDialogInterface,
	                                            int paramInt) {
	                        	openBrowser("From whatsapp");
	                        	paramDialogInterface.dismiss();
	                        }
	                    });
	            AlertDialog dialogCancel = builder.create();
	            dialogCancel.show();
	            
			}else{
				
				openBrowser("From whatsapp");
			}
		} else if (id == R.id.close_projet) {
			// Offers the same choice as the back key. Yes saves and closes with "saveClose". No
			// restores the saved step counts and closes with "closeOnly".
			if(!currentProjectName.equals("emptyProjet")){	    
				
	            AlertDialog.Builder builder = new AlertDialog.Builder
	                    (this);
	            builder.setTitle(getResources().getString(R.string.Close));
	            builder.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	            builder.setMessage(getResources().getString(R.string.Woulddoyoulikesaveandexit));
	            builder.setCancelable(true); // cancel by clicking outside
	            builder.setPositiveButton(getResources().getString(R.string.Yes),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface paramDialogInterface,
	                                            int paramInt) {
                                saveProject();
	        					closeProject("saveClose");
	                        }
	                    });

	            // cancel button
	            builder.setNegativeButton(getResources().getString(R.string.No),
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface paramDialogInterface,
	                                            int paramInt) {

                                RunState.tempIndex = RunFragment.savedStep;
                                BlockStore.tempIndex = IoBlockProgrammingFragment.savedStepCount;
	                        	closeProject("closeOnly");
	                        }
	                    });
	            AlertDialog dialogCancel = builder.create();
	            dialogCancel.show();
			}else{
				closeProject("closeOnly");
			}
        } else if (id == R.id.nav_share) {
            // The invitation result comes back under request code 1.
            sendInvitation();
        } else if (id == R.id.about) {
			Intent intent = new Intent(MainActivity.this, AboutActivity.class);
			startActivity(intent);

		} else if (id == R.id.nav_send) {
			// No project check is made here. The current name, possibly "emptyProjet", is passed
			// to shareProjectFiles as it is.
			StorageHelper storageHelper = new StorageHelper();
            storageHelper.shareProjectFiles(
					MainActivity.this, currentProjectName);
		} else if (id == R.id.help) {

            // ACTION_VIEW with a web Uri lets the system choose the app that shows the help video.
            Intent help = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.youtube.com/watch?v=c8Un9qrqHcE&t=60s"));
			startActivity(help);
		}else if (id == R.id.create_group) {
                // With a project open, both the IO and the simulation surfaces are saved before
                // the network check and the group screen.
                if(!currentProjectName.equals("emptyProjet")){
                    ioFragment.surface.saveProject();
                    ioFragment.surface.saveProject();
                    ioFragment.surface.saveProject();
                    ioFragment.surface.saveProject();

                    simulationFragment.runSurface.saveProject();
                    simulationFragment.runSurface.saveProject();
                    simulationFragment.runSurface.saveProject();
                    simulationFragment.runSurface.saveProject();
                }
                ConnectivityManager connectivityManager
                        = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                // The group list needs an active, available and connected network, otherwise only
                // a message is shown. It starts under request code 2, so a file returned from it
                // is opened like one from the browser. BrowserActivity.origin is set to "From
                // group" just before.
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() &&
                        activeNetworkInfo.isConnected()) {
                    activeNetworkInfo.getType();
                    BrowserActivity.origin = "From group";
                    Intent intent  = new Intent(this, GroupActivityList.class);
                    startActivityForResult(intent, 2);
                } else {
                    DialogHelper dialogHelper1 = new DialogHelper(this);
                    dialogHelper1.showHelpDialog("", getResources().getString(R.string.NoconnectionActiveyourDataorwifi));
                }
        }

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}


	/**
	 * Returns true when drawing overlays is allowed: always below API 23, otherwise only if
	 * Settings.canDrawOverlays agrees. When the permission is missing, the settings page opens
	 * under request code 8 and false is returned. The request-8 branch of onActivityResult then
	 * starts PowerButtonService if the permission has been granted.
	 */
	public boolean checkOverlayPermission() {

	          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	              return true;
	          }

	          if (!Settings.canDrawOverlays(this)) {
	              Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
	                      Uri.parse("package:" + this.getPackageName()));
	              startActivityForResult(intent, 8);
	              return false;
	          }
	          return true;

	      }
	
	/**
	 * Logs a SELECT_CONTENT analytics event whose item id is the device id. It runs once in
	 * onCreate and after each save from the menu.
	 */
	public void logContentSelected(){
		Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, FIDFirebaseMessagingService.deviceId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "FID "+"unknown");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}
	
	/**
	 * Routes results by request code: 7 Bluetooth enabling, 8 overlay permission, 1 invitations, 0
	 * a new project name, 2 a chosen file, 9 the code target, and 3, 5 and 4 forwarded to the
	 * first, second and third static part handlers. Most branches act only on RESULT_OK. Code 7
	 * also explains a refusal, and code 8 checks the permission again whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);

		// Request 7 comes from onclickProgram. With Bluetooth on, BootLoaderActivity starts.
		// Otherwise a French message asks the user to enable Bluetooth before uploading.
		if(requestCode == 7){
			 if (resultCode == RESULT_OK) {
				 startActivity(new Intent(this, BootLoaderActivity.class));
			 }else{
				 DialogHelper dialogHelper = new DialogHelper(this);
				 dialogHelper.showMessage("", "Veillez activer le bluetooth avant de televerser le code");
			 }
			return;
		}else if(requestCode == 8){
			if (Settings.canDrawOverlays(this)) {
                startService(new Intent(this, PowerButtonService.class));
			 }
			return;
		}else{
			if(requestCode == 1){
				if (resultCode == RESULT_OK) {
	
		            // Get the invite ids of all sent messages
		            String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
		            for (String id : ids) {
		            }
		            
		        }
				return;
			}else{
				if (requestCode ==0) {
					if (resultCode == RESULT_OK) {
						// This branch reads the "ProjetName" extra. NewProjectDialog callbacks use
						// "projectName".
						currentProjectName = data.getStringExtra("ProjetName");
						
						titleView.setText(currentProjectName);
						for(TextListener listener : getListeners()){
							listener.onText("new projet");
						}
					}
				}else if (requestCode ==2) {
					String filePath = "";
					
					if (resultCode == RESULT_OK) {
						
						String  fileName = data.getStringExtra("filePath");
						
						// Only the last path segment is used, after trimming. For example,
						// "/sdcard/x/motor_12.fid" gives "motor_12.fid", and the part before the
						// first underscore, "motor", becomes the project name. A file name with no
						// underscore keeps the whole segment, such as "motor.fid".
						String[] str = fileName.split("/");
						filePath = str[str.length - 1].trim();
						if(filePath.endsWith(".fid")){
	                       
							String[] name = filePath.split("_");
							// Index and save counters restart at zero for the opened project.
							RunState.tempIndex = 0;
	                        BlockStore.tempIndex = 0;
	                        BlockRegistry.saveCounter = 0;
	                        currentProjectName = name[0];
	                        titleView.setText(currentProjectName);
	                        
	                		// The per-project file names replace the defaults, so project "motor"
	                		// uses "motorRunPartCloseState.txt". Nothing in this class sets them
	                		// back to the defaults.
	                		runCloseStateFile = currentProjectName+"RunPartCloseState.txt";
	                		build2dCloseStateFile = currentProjectName+"build2dcloseState.txt";
	                		ioCloseStateFile = currentProjectName+"IOPartCloseState.txt";
	                		
	                		runCacheCountFile = currentProjectName+"RunPartCacheMemoryCount.txt";
	                		ioCacheCountFile = currentProjectName+"IOPartCacheMemoryCount.txt";
	                		build2dCacheCountFile = currentProjectName+"BUILD2DPartCacheMemoryCount.txt";
	                		// Raises the shared reload flags of the IO, simulation and 2D parts
	                		// before listeners hear "open projet".
	                		markDirty();
	
							for(TextListener listener : getListeners()){
								listener.onText("open projet");
							}
						}else{
							// Any chosen file not ending in ".fid" is rejected with its name in an
							// error dialog, and the current project is left unchanged.
							DialogHelper dialogHelper = new DialogHelper(MainActivity.this);
	        				dialogHelper.showHelpDialog(getResources().getString(R.string.Error),
									getResources().getString(R.string.Unknownfile)+": " + filePath);
						}
	                }
				}else if(requestCode == 9){
					
					if (resultCode == RESULT_OK) {
						// Values other than "ASM" and "arduino" match no case and do nothing.
						// valueCallback has to be set by whatever started request 9, because both
						// cases call it.
						targetLanguage = data.getStringExtra("target");
						
						switch (targetLanguage) {
						case "ASM":
							valueCallback.onValueSelected(BaseSurface.mainCode);
							break;

						case "arduino":
                            // The Arduino target passes BaseSurface.setupCode rather than mainCode
                            // to the callback, and also hands it to AppActions.copyText.
                            valueCallback.onValueSelected(BaseSurface.setupCode);
                            new AppActions(this).copyText(BaseSurface.setupCode);

							DialogHelper dialogHelper = new DialogHelper(this);
							dialogHelper.showAlertDialog(this,
                                "Arduino", getResources().getString(R.string.PasteThisCodeInArduinoDroid),
                                R.drawable.program, "televerser", getResources().getString(R.string.Cancel),
                    					new ConfirmListener() {

									@Override
									public void onConfirmed(boolean confirmed) {
										if(confirmed){
											 // The positive button opens another app by package
											 // through openAppOrStore. The negative one shows the
											 // expected ".ino" path for the project.
											 new AppActions(MainActivity.this).openAppOrStore("name.antonsmirnov.android.arduinodroid2");
											 Toast.makeText(MainActivity.this, getResources().getString(R.string.CopiedCode), Toast.LENGTH_LONG).show();
										}else{
											DialogHelper dialogHelper = new DialogHelper(MainActivity.this);
											dialogHelper.showMessage(getResources().getString(R.string.AccessFile),
													"Grafcet Studio/release/"+currentProjectName+".ino");
										}
									}
								});
							break;
						}
						// Reset after the switch, so the static field reads "ASM" outside this
						// branch.
						targetLanguage = "ASM";
	                }
				}else if(requestCode == 3){
					if (resultCode == RESULT_OK) {
						// The handler fields are static and filled by other classes. Each is
						// called only for its own request code and only on RESULT_OK.
						firstPartResultHandler.onActivityResult(requestCode, resultCode, data);
					}
				}else if(requestCode == 4){
	
					if (resultCode == RESULT_OK) {
						thirdPartResultHandler.onActivityResult(requestCode, resultCode, data);
	                }
				}else if(requestCode == 5){
					if (resultCode == RESULT_OK) {
						secondPartResultHandler.onActivityResult(requestCode, resultCode, data);
	                }
				}
				
			}
		}
		
	}

	/**
	 * Returns a copy, so a listener can add or remove listeners during a broadcast without the
	 * ArrayList iterator failing with ConcurrentModificationException.
	 */
	public List<TextListener> getListeners() {
		return new ArrayList<TextListener>(listeners);
	}

	/**
	 * Fills the static screen fields from the display metrics in pixels. halfScreenHeight uses
	 * integer division, so a height of 2341 px gives 1170.
	 */
	public void initScreenMetrics() {
		DisplayMetrics dpValue = getResources().getDisplayMetrics();
		screenWidth = dpValue.widthPixels;
		screenHeight = dpValue.heightPixels;

		halfScreenHeight = (screenHeight / 2);
		
		TypedValue typedValue = new TypedValue();
		// calculate ActionBar height
		getApplicationContext().getTheme().resolveAttribute(
				android.R.attr.actionBarSize, typedValue, true);
		// The theme's actionBarSize attribute resolves to a dimension resource, and
		// getDimensionPixelSize turns it into a whole number of pixels.
		actionBarHeight = getResources()
				.getDimensionPixelSize(typedValue.resourceId);
	}
	
	/**
	 * The dialog object is not kept. Its callback hides the system UI, takes the "projectName"
	 * extra as the current project, updates the title and tells listeners "new projet".
	 */
	private void showNewProjectDialog() {
		NewProjectDialog newProjectDialog = new NewProjectDialog(
				this, new IntentCallback() {
                    @Override
                    public void onIntent(Intent data) {
                        ScreenOrientationHelper.hideSystemUi(MainActivity.this);
                        currentProjectName = data.getStringExtra("projectName");
						
						titleView.setText(currentProjectName);
						
						for(TextListener listener : getListeners()){
							listener.onText("new projet");
						}
							
					}
				});
	}
	
	/**
	 * Builds an app invitation with a title, a message, a store deep link, the logo drawable and
	 * an "Install!" button, and starts it under request code 1.
	 */
	private void sendInvitation() {
        AppInviteInvitation.IntentBuilder intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title));
        intent.setMessage(getString(R.string.invitation_message));
        intent.setDeepLink(Uri.parse("https://play.google.com/store/apps/details?id=com.grafcetstudio"));
        intent.setCustomImage(Uri.parse("android.resource://" + getPackageName() + "/drawable/lptech_logo"));
        intent.setCallToActionText("Install!");
        startActivityForResult(intent.build(), 1);
    }

    /**
     * Switches pages before each save step. The two parts are saved in separate try blocks, so a
     * failure in the IO part does not skip the simulation part. The Build2D part saves on "save projet".
     */
    private void saveProject() {
        // Listeners hear "save projet" before any surface saves, so parts that save on that
        // command do so first.
        for (TextListener listener : getListeners()) {
            listener.onText("save projet");
        }
        // Index 0 is the IO fragment in the array passed to the adapter in onCreate.
        viewPager.setCurrentItem(0);
        // Cleared first, so after this call a non-null value always comes from this save.
        ioSaveError = null;
        try {
            ioFragment.surface.saveProject();
            ioFragment.surface.update();
            ioFragment.saveProjectFile();
            new BlockStore(MainActivity.this).saveToFile();
        } catch (Exception e) {
            ioSaveError = String.valueOf(e);
        }
        // Index 2 is the third entry of the adapter's fragment array, the Build2D fragment.
        viewPager.setCurrentItem(2);
        try {
            // Exceptions in the simulation part are swallowed, so callers see only IO failures.
            simulationFragment.exportProject();
            simulationFragment.runSurface.saveProject();
            new RunState(MainActivity.this).saveRunPart();
        } catch (Exception e) {
        }
    }
	
    // cette methode lance microchipDroid-IPE
	private void launchMicrochipDroid(){

		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity, and then a download dialog is shown instead. The flags start the app
		// as a new task and clear that task. The assembled program bytes from AssemblyResult go
		// along as the "opcode" extra, together with this app's package name.
		Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.lptech.microchipdroidipe");
		if(LaunchIntent != null){
			 LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			 LaunchIntent.putExtra("opcode", AssemblyResult.getProgramBytes());
			 LaunchIntent.putExtra("packageName", getApplicationContext().getPackageName());
			 startActivity(LaunchIntent);
		}else{
			
			ApkDownloadDialog dialog = new ApkDownloadDialog(appContext, appContext.getResources().getString(R.string.microchip_droid_ipe), appContext.getResources().getString(R.string.downloading));
			dialog.installIfMissing();
		}
	}

	@Override
	public void onResume() {
		// The system UI is hidden again on every resume, not only once in onCreate.
		ScreenOrientationHelper.hideSystemUi(this);
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    //cette methode indique que l'interface graphique a été modifier
	private void markDirty(){
		// markDirty sets three shared flags so the IO, simulation and 2D parts treat their content
		// as changed. It is called after a project file is opened.
		BaseSurface.codeReady = true;
		RunSurface.globalFlag = true;
		Build2DSurface.needsReload = true;
	}

	/**
	 * Reached from closeProject through instance, on the UI thread. The order matters: listeners
	 * hear "close projet" first, resetState still needs ioFragment, and releaseResources then
	 * nulls it. On API 28 and later the activity finishes and the home screen is started. Below
	 * that the task moves to the back and the process is ended.
	 */
	@Override
	public void onComplete() {	
		for(TextListener listener : getListeners()){
			listener.onText("close projet");
		}
		resetState();
		currentProjectName = "emptyProjet";
		releaseResources();

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
			finish();
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);	   // <activity> invoked the Home Activity
		}
		else {
			moveTaskToBack(true);
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
		
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // startTracking on the power key lets a held press be delivered to onKeyLongPress.
		 if (keyCode == KeyEvent.KEYCODE_POWER) {
            event.startTracking();
            
         }
		 return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true for every key, so any long press that reaches this activity counts as handled.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
	      return true;
	}

    /**
     * The menu dialog gets this activity as both its Context and its ActionCallback.
     */
    public void onclickMenu(View v) {
        new AppMenuDialog(this,this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_KEEP_SCREEN_ON keeps the display awake while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ScreenOrientationHelper.lockOrientation(this);
        // GenerateActivity is started with the "openClose" extra before this activity sets its own
        // layout.
        Intent initIntent = new Intent(MainActivity.this, GenerateActivity.class);
		initIntent.putExtra("openClose","openClose");
		startActivity(initIntent);

        setContentView(R.layout.activity_main);

		progressBar = findViewById(R.id.progressBar1);
		initScreenMetrics();
        // PowerButtonService starts now only if the overlay permission is already there. Otherwise
        // the request-8 result starts it later.
        if (checkOverlayPermission()) {
        	try {
				startService(new Intent(MainActivity.this,PowerButtonService.class));
			} catch (Exception e) {
			}
          }
        screenReceiver = new ScreenOnOffBroadCastReciever();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
		if( screenReceiver != null)
			registerReceiver(screenReceiver, filter);

        // This activity receives messages through onMessage until onDestroy clears the handler.
        FIDFirebaseMessagingService.messageHandler = this;
        // Forum sync in the background; GroupMainActivity pauses it while a group is open.
        startService(new Intent(MainActivity.this, com.example.fastindustrialdevelopment.Util.WorkGroup.LPtechForumService.class));

		
		analytics = FirebaseAnalytics.getInstance(MainActivity.this);
		logContentSelected();
		titleView = findViewById(R.id.title);
        
		ioFragment = new IoBlockProgrammingFragment();
		asmFragment = new AsmFragment();
		simulationFragment = new RunFragment();

		viewPager = findViewById(R.id.view_pager);
		// Page order is 0 IO, 1 simulation, 2 Build2D, and the setCurrentItem calls elsewhere
		// index into this array.
		Fragment[] fragmentList = new Fragment[]{ioFragment, simulationFragment, new com.example.fastindustrialdevelopment.Build2D.Build2DFragment()};
		MainPagerAdapter adapter = new MainPagerAdapter(this, getSupportFragmentManager(), fragmentList);
		viewPager.setAdapter(adapter);
		viewPager.setOffscreenPageLimit(2);// all three parts stay alive and hear the project commands
		viewPager.setScrollEnable(true);
		
		TabLayout tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		
		final DrawerLayout drawer = findViewById(R.id.drawer_layout);
		
		CircleImageView menuLeft = findViewById(R.id.menuLeft);
		menuLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if (drawer.isDrawerOpen(GravityCompat.START)) {
		            drawer.closeDrawer(GravityCompat.START);
		        } else {
		            drawer.openDrawer(GravityCompat.START);
		        }
			}
		});
		
		NavigationView navigationView = findViewById(R.id.navigation_main);
        navigationView.setNavigationItemSelectedListener(this);

        // The drawer opens on start so the project menu is visible first.
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        }

        // Parser errors go to onCompileError, which flags the failure that compileProject's
        // callers check.
        asmCompiler = new AsmParser(buffer -> MainActivity.this.onCompileError(buffer));

	  instance = this;

    }
   
    /**
     * Keeps the parser's own buffer as the failure text. It is shown later by the generate or
     * program flow that ran the compile.
     */
    private void onCompileError(StringBuffer compilationErrorBuffer) {
		compileFailed = true;
    	compileErrors = compilationErrorBuffer;
	}
	
}
