/*
 * Puts a biometric prompt in front of the web view, but only when the device supports weak
 * biometrics and the PIN file that WebviewActivity writes exists in app-private storage. Every
 * path ends in goToWebview, which passes WebviewActivity an "auth" extra ("succeed" or "canceled")
 * and a launch timestamp, then finishes this activity. A failed match only shows a toast and
 * leaves the prompt open for another try. Any error, including the negative button, falls back to
 * "canceled".
 */
package com.norbelix.app;

import static androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.io.File;

public class SplashActivity extends AppCompatActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        BiometricManager biometricManager = BiometricManager.from(SplashActivity.this);
        String filename = "FcUsrPin";
        // This is the same file that WebviewActivity reads and writes through
        // openFileInput/openFileOutput, which both resolve under getFilesDir().
        File file = new File(getApplicationContext().getFilesDir() + "/" + filename);

        // Both conditions must hold. With no stored PIN, a successful scan would have nothing to
        // unlock, so the user goes straight to the default page.
        if(biometricManager.canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS && file.exists()) {
            showBiometricPrompt();
        } else {
            goToWebview("canceled");
        }
    }

    private void goToWebview(String authMsg) {
        Intent intent = new Intent(SplashActivity.this, WebviewActivity.class);
        intent.putExtra("auth", authMsg);
        // WebviewActivity sends the user back here if it starts more than 1000 ms after this
        // value.
        intent.putExtra("time", System.currentTimeMillis());
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();
    }

    private void showBiometricPrompt() {
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Acesso restrito")
                .setDescription("Use a sua digital para liberar")
                .setNegativeButtonText("Entrar com PIN")
                .build();

        BiometricPrompt biometricPrompt = new BiometricPrompt(SplashActivity.this, ContextCompat.getMainExecutor(this), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getApplicationContext(), "Acesso liberado", Toast.LENGTH_SHORT).show();
                goToWebview("succeed");
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(), "Acesso negado", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationError(int errorCode,@NonNull CharSequence errString) {
                goToWebview("canceled");
            }
        });
        biometricPrompt.authenticate(promptInfo);
    }
}
