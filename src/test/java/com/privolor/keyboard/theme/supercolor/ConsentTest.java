/*
 * Exercises the consent step Main runs at start against three geo lookup outcomes: a California
 * answer from a separately launched server, an EEA flag preset in the consent library's
 * preferences, and a port with nothing listening. The base URL is switched through the
 * api_base_url system property before Main is built. tearDown puts the shared server address back
 * and destroys any launched process. waitForForm polls the fragment manager until a
 * ConsentFormDialog is showing and hands back its AlertDialog, so the tests can read and click its
 * buttons.
 */
package com.privolor.keyboard.theme.supercolor;

import static com.privolor.keyboard.theme.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.ads.consent.ConsentInformation;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.AppTestSupport;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.callscreen.CallScreenPrefs;
import com.privolor.keyboard.theme.utils.ConsentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

/** The start's consent: the geo lookup picks CCPA or GDPR, and the form's answer lets Main go on. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Process server;

    @Before
    public void setUp() {
        AppTestSupport.prepare();
        // The overlay permission is not requested during these starts, so only the consent steps
        // are in play.
        CallScreenPrefs.setShouldRequestOverlayPermission(context, false);
    }

    @After
    public void tearDown() {
        // Only the California test launches a process, hence the null check; restoring the
        // property keeps later tests on the shared server.
        if (server != null) server.destroy();
        System.setProperty("api_base_url", AppTestSupport.SERVER);
    }

    @Test
    public void californiaGetsCcpaFormAndItsAnswerLeadsToMainScreen() throws Exception {
        // A private stub server answering the geo lookup with California, so the shared one keeps its region.
        server = new ProcessBuilder("python3", "stubs/server/server.py", "0", "--region", "California").start();
        // Port 0 lets the system pick a free port, so readLine blocks until the server prints its
        // first line; the regex keeps the first run of digits in that line, so for example
        // "serving on 8123" gives 8123.
        String started = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("api_base_url", "http://localhost:" + started.replaceAll("\\D*(\\d+).*", "$1") + "/");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog form = waitForForm(main);
        assertEquals(context.getString(R.string.consent_ccpa_do_not_sell), form.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertTrue(ConsentManager.isCcpaRequired(context));
        // Choosing do-not-sell completes consent with non-personalized ads.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A click listener on set_keyboard is taken as the sign that Main has gone past the
        // consent step.
        waitFor("the main screen", () -> main.findViewById(R.id.set_keyboard).hasOnClickListeners());
        assertTrue(ConsentManager.isConsentCompleted(context));
        assertFalse(ConsentManager.isPersonalizedAds(context));
    }

    @Test
    public void otherRegionInEeaGetsGdprForm() {
        // apply() updates the in-memory preferences at once, so Main, built on the next line,
        // already sees the EEA flag.
        context.getSharedPreferences(ConsentInformation.SETTINGS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(ConsentInformation.KEY_IN_EEA_OR_UNKNOWN, true).apply();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog form = waitForForm(main);
        assertEquals(context.getString(R.string.consent_gdpr_personalized), form.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(ConsentManager.isGdprRequired(context));
        assertFalse(ConsentManager.isCcpaRequired(context));
    }

    @Test
    public void unansweredGeoLookupGoesOnToGdprCheckAndStartsWithoutConfig() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket straight away yields a port that nothing listens
        // on, so the geo lookup's connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("api_base_url", "http://localhost:" + closedPort + "/");
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor("the main screen", () -> main.findViewById(R.id.set_keyboard).hasOnClickListeners());
        // The GDPR check answered (not in the EEA: personalized ads), but CCPA is not recorded as not required.
        assertTrue(ConsentManager.isConsentCompleted(context));
        assertTrue(ConsentManager.isPersonalizedAds(context));
        assertFalse(ConsentManager.isConsentNotRequired(context));
        // An empty stored config shows the config fetch failed as well, yet Main still started.
        assertTrue(ConfigResponse.load(context).isEmpty());
    }

    private static AlertDialog waitForForm(Main main) {
        // The one-slot array lets the lambda hand out the fragment it finds.
        DialogFragment[] form = new DialogFragment[1];
        waitFor("the consent form", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                // Fragments whose dialog is not yet created are passed over; if several match, the
                // last one wins.
                if (f instanceof ConsentManager.ConsentFormDialog && ((DialogFragment) f).getDialog() != null) form[0] = (DialogFragment) f;
            }
            // Polling goes on until that dialog is actually showing, not just created.
            return form[0] != null && form[0].getDialog().isShowing();
        });
        return (AlertDialog) form[0].getDialog();
    }
}
