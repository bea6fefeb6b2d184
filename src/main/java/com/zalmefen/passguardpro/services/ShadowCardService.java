/*
 * Emulates an NFC card through host card emulation and answers a reader's commands with stored
 * card data only while authorized. authorizePayment stores the data and sets the flag, and
 * lockWallet clears both. processCommandApdu refuses every command while locked. Otherwise it
 * returns the data followed by the success status word for a SELECT command, and a bare success
 * word for any other command.
 */
package com.zalmefen.passguardpro.services;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

public class ShadowCardService extends HostApduService {
    private static final String TAG = "ShadowCardService";
    
    // APDU Status Words (SW1 SW2)
    private static final byte[] STATUS_SUCCESS = {(byte) 0x90, (byte) 0x00};
    private static final byte[] STATUS_FAILED = {(byte) 0x6A, (byte) 0x82};
    
    // Authorization state (Transient in memory, wiped on lock)
    public static boolean isAuthorized = false;
    private static byte[] activeCardData = null;

    public static void authorizePayment(byte[] cardData) {
        activeCardData = cardData;
        isAuthorized = true;
    }

    public static void lockWallet() {
        isAuthorized = false;
        activeCardData = null;
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        Log.d(TAG, "NFC Command Received: " + bytesToHex(commandApdu));

        // This check comes first, so a locked wallet fails every command, SELECT included.
        if (!isAuthorized || activeCardData == null) {
            Log.w(TAG, "Shadow-Wallet is LOCKED. Refusing transaction.");
            return STATUS_FAILED;
        }

        // Check for SELECT APDU (CLA = 00, INS = A4)
        if (isSelectAidApdu(commandApdu)) {
            Log.i(TAG, "Terminal selected Shadow-Wallet. Transmitting secure token...");
            
            // Prepare response: card data followed by the success status word
            byte[] response = new byte[activeCardData.length + 2];
            System.arraycopy(activeCardData, 0, response, 0, activeCardData.length);
            System.arraycopy(STATUS_SUCCESS, 0, response, activeCardData.length, 2);
            
            return response;
        }

        return STATUS_SUCCESS;
    }

    @Override
    public void onDeactivated(int reason) {
        Log.i(TAG, "NFC Deactivated. Reason: " + reason);
    }

    private boolean isSelectAidApdu(byte[] apdu) {
        // Checks only CLA and INS; the length test keeps commands shorter than two bytes from
        // throwing.
        return apdu.length >= 2 && apdu[0] == 0x00 && apdu[1] == (byte) 0xA4;
    }

    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints each byte as two upper-case hex digits and treats negative bytes as
            // unsigned, so {0x00, 0xA4} gives 00A4.
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
