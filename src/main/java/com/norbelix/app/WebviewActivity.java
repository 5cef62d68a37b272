/*
 * Shows the web app in a WebView and picks the start page from the "auth" extra and the PIN file.
 * The PIN file is read first and then may be rewritten 20 s later with the page's $PIN value.
 * Launches arriving more than a second after the splash's timestamp are sent back to
 * SplashActivity. Fullscreen and soft-input mode follow the orientation, both at creation and on
 * configuration change. onStop records when the user left, and onResume sends them back to the
 * splash after more than a minute away.
 */
package com.norbelix.app;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class WebviewActivity extends AppCompatActivity {

    /**
     * Set at construction, so the first onResume sees almost no idle time.
     */
    long userInteractionTime = System.currentTimeMillis();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String authMsg = extras.getString("auth");
        long entryTime = extras.getLong("time");
        long currentTime = System.currentTimeMillis();

        // For example, entry 10000 and now 11200 gives 1200 > 1000, so the user goes back to the
        // splash. The return skips the rest of setup on a finishing activity.
        if(currentTime - entryTime > 1000) {
            Intent goTo = new Intent(WebviewActivity.this, SplashActivity.class);
            startActivity(goTo);
            finish();
            return;
        }

        // An undefined orientation matches neither branch and leaves the window flags unchanged.
        if(getResources().getConfiguration().orientation == ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else if (getResources().getConfiguration().orientation == ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        WebView webView = findViewById(R.id.WebView);
        WebSettings webSettings = webView.getSettings();
        // Prepends a token and keeps the platform's default user agent after it.
        webSettings.setUserAgentString("Norbelix/1.0 " + webSettings.getUserAgentString());
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setBackgroundColor(Color.TRANSPARENT);

        StringBuilder out = new StringBuilder();
        try {
            // A missing file throws FileNotFoundException, which is ignored. That leaves out
            // empty, which selects the default page.
            FileInputStream fis = openFileInput("FcUsrPin");
            if(fis != null) {
                int intRead;
                // Reads one byte at a time and casts each to char, so only single-byte text comes
                // back intact.
                while((intRead = fis.read()) != -1) {
                    out.append((char) intRead);
                }
                fis.close();
            }
        } catch(FileNotFoundException e) {

        } catch(IOException e) {

        }

        if(!out.toString().equals("") && !authMsg.equals("canceled")) { // Load user
            // The stored value is JSON text from evaluateJavascript, so a string arrives with
            // quotes. The substring drops the first and last characters, so "1234" in quotes
            // becomes 1234 after /p/.
            webView.loadUrl("https://app.ledger-host.example/p/" + out.substring(1, out.length() - 1));
        } else { // Load default
            webView.loadUrl("https://app.ledger-host.example");
        }

        // Runs on the UI thread 20000 ms after setup, giving the page time to define $PIN.
        webView.postDelayed(() -> {
            // The host is checked at run time, so a page the view has navigated away to cannot
            // supply the value.
            if(!isAppUrl(webView.getUrl())) return;
            webView.evaluateJavascript("(()=>{return $PIN;})()" , (value) -> {
                // The callback receives JSON text, and "false" means the page's variable is false.
                // Any other result is written as is, quotes included, which is why the loader
                // strips them.
                if(Objects.equals(value, "false")) return;
                try {
                    // MODE_PRIVATE replaces any earlier content of the file.
                    FileOutputStream fos = openFileOutput("FcUsrPin", MODE_PRIVATE);
                    fos.write(value.getBytes());
                    fos.close();
                } catch(FileNotFoundException e) {

                } catch(IOException e) {

                }
            });
        }, 20000);
    }

    /**
     * Accepts only https on exactly this host. Other schemes, subdomains and a null URL all return
     * false.
     */
    private boolean isAppUrl(String url) {
        if(url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equals(uri.getScheme()) && "app.ledger-host.example".equals(uri.getHost());
    }

    @Override
    public void onStop() {
        // Marks when the activity left the foreground. onResume measures idle time from this
        // value.
        userInteractionTime = System.currentTimeMillis();
        super.onStop();
    }

    @Override
    public void onResume() {
        long currentTime = System.currentTimeMillis();
        long idleTime = currentTime - userInteractionTime;

        super.onResume();
        // For example, stopping at 0 and resuming at 61000 gives 61000 > 60000, so the user must
        // pass the splash again.
        if(idleTime > (60 * 1000)) {
            Intent intent = new Intent(WebviewActivity.this, SplashActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else if(newConfig.orientation == ORIENTATION_PORTRAIT) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }
}
