/*
 * Robolectric tests for the app's start flow, driven through the real launcher entry. The splash
 * screen reads the PIN file that the tests may write first. It either forwards straight to the web
 * view with auth "canceled" or shows a biometric prompt whose result sets that extra. The web view
 * loads HOME, or HOME plus the PIN after a successful unlock, and reads a PIN back from the page.
 * It returns to the splash when the start stamp is stale or the app sat idle too long. The tests
 * share the PIN file, the main looper and the static current prompt.
 */
package com.norbelix.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Base URL that every loaded-URL assertion is compared against.
     */
    private static final String HOME = "https://app.ledger-host.example";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the PIN as the page's JSON answer, quotes included; its presence is what makes the
     * splash offer a biometric prompt.
     */
    private final File pinFile = new File(context.getFilesDir(), "FcUsrPin");

    /** Starts the launcher activity as the Android launcher does. */
    private Activity launch() throws Exception {
        // Resolving the launcher intent instead of naming SplashActivity also checks that the
        // manifest marks it as the entry point.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo launcher = context.getPackageManager().resolveActivity(main, 0);
        Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, main).setup().get();
        // Runs work the splash posted to the main thread, such as starting the next activity or
        // showing the prompt.
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /**
     * Throws if nothing was started, so every call also asserts that a start happened.
     */
    private Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Passing the forwarded intent lets the web view see the splash's auth and time extras.
     */
    private ActivityController<WebviewActivity> web(Intent intent) {
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup();
    }

    private ShadowWebView page(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.WebView));
    }

    private void storePin() throws Exception {
        // Same JSON-quoted form the JavaScript callback delivers; with "1234" stored, the unlocked
        // URL becomes HOME + "/p/1234".
        Files.writeString(pinFile.toPath(), "\"1234\"");
    }

    @Test
    public void start() throws Exception {
        Activity splash = launch();
        assertTrue(splash instanceof SplashActivity);
        Intent intent = next(splash, WebviewActivity.class);
        assertEquals("canceled", intent.getStringExtra("auth"));
        // The time extra is a start stamp taken just before forwarding, here checked to be under
        // one second old.
        assertTrue(System.currentTimeMillis() - intent.getLongExtra("time", 0) < 1000);
        assertTrue(splash.isFinishing());
        Activity webview = web(intent).get();
        assertEquals(HOME, page(webview).getLastLoadedUrl());
        System.out.println(splash.getLocalClassName() + " -> " + webview.getLocalClassName() + ": " + page(webview).getLastLoadedUrl());
    }

    @Test
    public void pinWithoutUsableFingerprintGoesOnCanceled() throws Exception {
        storePin();
        ShadowBiometricManager sensor = Shadow.extract(context.getSystemService(BiometricManager.class));
        // With a PIN stored but no usable sensor, no prompt appears and the flow falls through as
        // canceled.
        sensor.setCanAuthenticate(false);
        Activity splash = launch();
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals("canceled", next(splash, WebviewActivity.class).getStringExtra("auth"));
    }

    @Test
    public void fingerprintUnlock() throws Exception {
        storePin();
        Activity splash = launch();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("Acesso restrito", prompt.getTitle().toString());
        assertEquals("Use a sua digital para liberar", prompt.getDescription().toString());
        assertEquals("Entrar com PIN", prompt.getNegativeButtonText().toString());

        // A single failed match only toasts; the splash stays open and the prompt remains for
        // another try.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        shadowOf(getMainLooper()).idle();
        assertEquals("Acesso negado", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(getMainLooper()).idle();
        assertEquals("Acesso liberado", ShadowToast.getTextOfLatestToast());
        Intent intent = next(splash, WebviewActivity.class);
        assertEquals("succeed", intent.getStringExtra("auth"));
        // The stored "\"1234\"" loses its quotes in the path, giving HOME + "/p/1234".
        assertEquals(HOME + "/p/1234", page(web(intent).get()).getLastLoadedUrl());
    }

    @Test
    public void errorAndPinButtonGoOnCanceled() throws Exception {
        storePin();
        Activity splash = launch();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "error");
        shadowOf(getMainLooper()).idle();
        assertEquals("canceled", next(splash, WebviewActivity.class).getStringExtra("auth"));

        // A fresh launch is needed because the error above already finished the first splash.
        splash = launch();
        // Reaches the prompt's negative-button listener through its private fields to simulate
        // pressing "Entrar com PIN".
        Object button = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
        shadowOf(getMainLooper()).idle();
        Intent intent = next(splash, WebviewActivity.class);
        assertEquals("canceled", intent.getStringExtra("auth"));
        assertEquals(HOME, page(web(intent).get()).getLastLoadedUrl());
    }

    @Test
    public void webApp() throws Exception {
        Activity webview = web(next(launch(), WebviewActivity.class)).get();
        WebView view = webview.findViewById(R.id.WebView);
        assertTrue(view.getSettings().getUserAgentString().startsWith("Norbelix/1.0 "));
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertTrue(view.getSettings().getDatabaseEnabled());
        assertTrue(view.getSettings().getAllowFileAccess());
        assertEquals(Color.TRANSPARENT, shadowOf(view).getBackgroundColor());
        // The client returns true yet still loads the link in the same view, keeping navigation
        // inside the app.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, HOME + "/help"));
        assertEquals(HOME + "/help", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void staleStart() throws Exception {
        // Back-dating the stamp by 2000 ms makes the web view hand control back to the splash
        // instead of showing the page.
        Intent intent = next(launch(), WebviewActivity.class).putExtra("time", System.currentTimeMillis() - 2000);
        next(web(intent).get(), SplashActivity.class);
    }

    @Test
    public void orientation() throws Exception {
        // Landscape is set before the activity is built, so its first window setup sees it.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<WebviewActivity> controller = web(next(launch(), WebviewActivity.class));
        WindowManager.LayoutParams window = controller.get().getWindow().getAttributes();
        assertNotEquals(0, window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Masking keeps only the adjust bits, since softInputMode also carries state bits.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN, window.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        WebviewActivity before = controller.get();
        RuntimeEnvironment.setQualifiers("+port");
        // The same instance survives the change, so the activity itself must switch to
        // non-fullscreen with resize in portrait.
        controller.configurationChange();
        assertSame(before, controller.get());
        window = before.getWindow().getAttributes();
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, window.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
    }

    @Test
    public void pinCapture() throws Exception {
        Activity webview = web(next(launch(), WebviewActivity.class)).get();
        // Advancing 20 seconds lets the delayed PIN-reading script run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("(()=>{return $PIN;})()", page(webview).getLastEvaluatedJavascript());
        // Simulates the page answering the script with a PIN, which is then written to the file
        // unchanged.
        page(webview).getLastEvaluatedJavascriptCallback().onReceiveValue("\"4321\"");
        assertEquals("\"4321\"", Files.readString(pinFile.toPath()));
    }

    @Test
    public void pinCaptureSkipsFalseAndOtherHosts() throws Exception {
        Activity webview = web(next(launch(), WebviewActivity.class)).get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A "false" answer means no PIN, so nothing is written.
        page(webview).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(pinFile.exists());

        webview = web(next(launch(), WebviewActivity.class)).get();
        ((WebView) webview.findViewById(R.id.WebView)).loadUrl("https://elsewhere.example");
        // After navigating to another host, the timer elapses without any script being evaluated.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(page(webview).getLastEvaluatedJavascript());
    }

    @Test
    public void idleLock() throws Exception {
        ActivityController<WebviewActivity> controller = web(next(launch(), WebviewActivity.class));
        // Idle time added before pausing does not lock, so the pause/stop pass resets the
        // interaction stamp.
        controller.get().userInteractionTime -= 61_000;
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertFalse(controller.get().isFinishing());

        controller.pause().stop();
        // Only time that passes while stopped counts; 61 seconds of it sends the user back to the
        // splash on resume.
        controller.get().userInteractionTime -= 61_000;
        controller.restart().start().resume();
        next(controller.get(), SplashActivity.class);
        assertTrue(controller.get().isFinishing());
    }
}
