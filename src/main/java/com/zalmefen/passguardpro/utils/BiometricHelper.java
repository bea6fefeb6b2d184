package com.zalmefen.passguardpro.utils;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Shows the system prompt for a biometric or the device credential (PIN, pattern, password).
 */
public class BiometricHelper {

    public interface BiometricCallback {
        void onSuccess();
        void onFailure();
    }

    private static final int AUTHENTICATORS = BiometricManager.Authenticators.BIOMETRIC_WEAK
            | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

    /**
     * Where nothing is enrolled (or there is no hardware) the prompt cannot show, so the caller
     * goes on with onSuccess. Cancelling or any prompt error is onFailure; a single rejected
     * finger keeps the prompt open.
     */
    public static void authenticate(FragmentActivity activity, BiometricCallback callback) {
        if (BiometricManager.from(activity).canAuthenticate(AUTHENTICATORS) != BiometricManager.BIOMETRIC_SUCCESS) {
            callback.onSuccess();
            return;
        }

        BiometricPrompt prompt = new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onSuccess();
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        callback.onFailure();
                    }
                });
        prompt.authenticate(new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock PassGuard Pro")
                .setSubtitle("Confirm your identity")
                .setAllowedAuthenticators(AUTHENTICATORS)
                .build());
    }
}
