/*
 * Robolectric tests that walk the app's start from the splash screen through sign-in to the main
 * screen, saving a named picture of each screen through Screens.save. Before every test, the
 * storage and vibrate permissions are granted and FirebaseAuth's static instance is cleared by
 * reflection, so each test begins with nobody signed in. Screen changes are checked by reading the
 * intents recorded by ShadowActivity.
 */
package com.example.fastindustrialdevelopment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.Settings;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.example.fastindustrialdevelopment.ASMPart.GenerateActivity;
import com.example.fastindustrialdevelopment.Firebase.SignInActivity;
import com.example.fastindustrialdevelopment.Util.CustomViewPager;
import com.example.fastindustrialdevelopment.Util.MainActivity;
import com.example.fastindustrialdevelopment.Util.SplashScreen;
import com.google.firebase.auth.FirebaseAuth;
import com.grafcetstudio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start, as the README's start command runs it: splash, sign-in, main screen,
 * with a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Before
    public void storageGrantedAndSignedOut() throws Exception {
        // The grants go on the application's shadow, so any activity built later in the test
        // already passes these permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.VIBRATE);
        signedOut();
    }

    /**
     * Sets FirebaseAuth's static field instance to null, which is why the target argument is null.
     * Unlike signedOutKeepingAccounts, which clears only currentUser on the live object, this
     * drops the whole object.
     */
    private void signedOut() throws Exception {
        Field instance = FirebaseAuth.class.getDeclaredField("instance");
        // getDeclaredField finds the field whatever its access, but writing a non-public field
        // still needs setAccessible(true), or set throws IllegalAccessException.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void splashOpensSignInAfterItsTimer() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Screens.save(splash, "1-splash");
        ShadowActivity shadow = shadowOf(splash);
        Intent next = null;
        // Polls up to 100 times with 100 ms sleeps, about ten seconds of wall-clock time, and
        // stops at the first recorded intent. getNextStartedActivity removes the intent it
        // returns.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            next = shadow.getNextStartedActivity();
        }
        assertNotNull("the splash timer opens the sign-in screen", next);
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInSignsUpANewAccountThenRefusesAWrongPassword() throws Exception {
        SignInActivity signIn = startSignIn();
        Screens.save(signIn, "2-sign-in");
        // A fresh address and password on the sign-up button create an account, and the main
        // screen must start.
        signInWith(signIn, "ada@example.org", "secret1");
        Intent main = shadowOf(signIn).getNextStartedActivity();
        assertNotNull("a new account is signed up and the main screen opens", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // After a full reset, bob's account is created with the password right, and then only
        // currentUser is cleared. The account therefore exists but nobody is signed in when the
        // wrong password is tried, so no screen may start.
        signedOut();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("bob@example.org", "right");
        signedOutKeepingAccounts();
        SignInActivity again = startSignIn();
        signInWith(again, "bob@example.org", "wrong");
        assertNull("a wrong password is refused", shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }

    @Test
    public void emptyFieldsShowRequired() {
        SignInActivity signIn = startSignIn();
        signInWith(signIn, "", "");
        // With both fields empty, each EditText carries the error Required and nothing starts.
        assertEquals("Required", ((EditText) signIn.findViewById(R.id.fieldEmail)).getError().toString());
        assertEquals("Required", ((EditText) signIn.findViewById(R.id.fieldPassword)).getError().toString());
        assertNull(shadowOf(signIn).getNextStartedActivity());
    }

    @Test
    public void mainScreenShowsDrawerTitleAndBothPages() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.save(main, "3-main");

        List<String> started = new ArrayList<>();
        // Drains every recorded intent. An implicit intent with no component, such as the overlay
        // settings request, is recorded by its action.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        assertTrue("GenerateActivity's warm-up starts", started.contains(GenerateActivity.class.getName()));
        assertTrue("the overlay permission is asked for", started.contains(Settings.ACTION_MANAGE_OVERLAY_PERMISSION));

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertNotNull(main.findViewById(R.id.title));
        CustomViewPager pager = main.findViewById(R.id.view_pager);
        // The pager holds three pages, but only the first two titles are checked.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.GRAFCET), pager.getAdapter().getPageTitle(0).toString());
        assertEquals(main.getString(R.string.SIMULATION), pager.getAdapter().getPageTitle(1).toString());
        // The controller is kept so the activity can be taken through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    private SignInActivity startSignIn() {
        return Robolectric.buildActivity(SignInActivity.class).setup().get();
    }

    private void signInWith(SignInActivity signIn, String email, String password) {
        ((EditText) signIn.findViewById(R.id.fieldEmail)).setText(email);
        ((EditText) signIn.findViewById(R.id.fieldPassword)).setText(password);
        ((TextView) signIn.findViewById(R.id.buttonSignUp)).performClick();
        // Runs the tasks posted by the click, so the sign-in outcome is handled when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears only currentUser on the live FirebaseAuth object, keeping the object and the account
     * created on it, as the wrong-password case needs.
     */
    private void signedOutKeepingAccounts() throws Exception {
        Field current = FirebaseAuth.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        current.set(FirebaseAuth.getInstance(), null);
    }
}
