package com.zalmefen.passguardpro.generator;

import java.security.SecureRandom;

public class PasswordGenerator {
    private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
    private static final String DIGITS = "0123456789";
    private static final String SYMBOLS = "!@#$%^&*()-_=+[]{};:,.<>?/~";

    private final SecureRandom random = new SecureRandom();

    /**
     * Draws only from the ticked classes; each ticked class appears at least once (as far as the
     * length allows), then the characters are shuffled.
     */
    public String generate(int length, boolean upper, boolean lower, boolean digits, boolean symbols) {
        StringBuilder pool = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        for (String set : new String[]{upper ? UPPER : "", lower ? LOWER : "", digits ? DIGITS : "", symbols ? SYMBOLS : ""}) {
            if (set.isEmpty()) continue;
            pool.append(set);
            sb.append(set.charAt(random.nextInt(set.length())));
        }
        if (pool.length() == 0) return "";

        while (sb.length() < length) {
            sb.append(pool.charAt(random.nextInt(pool.length())));
        }
        // Fisher-Yates shuffle, so the guaranteed characters are not always at the front.
        for (int i = sb.length() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char c = sb.charAt(i);
            sb.setCharAt(i, sb.charAt(j));
            sb.setCharAt(j, c);
        }
        return sb.substring(0, Math.min(length, sb.length()));
    }
}
