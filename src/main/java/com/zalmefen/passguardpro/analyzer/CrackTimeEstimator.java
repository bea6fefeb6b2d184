package com.zalmefen.passguardpro.analyzer;

/**
 * Brute-force estimate: the character classes present give the alphabet size, and an offline
 * attacker is assumed to try ten billion guesses a second, finding the password halfway through.
 */
public class CrackTimeEstimator {
    private static final double GUESSES_PER_SECOND = 1e10;
    private static final long[] UNIT_SECONDS = {31536000L * 100, 31536000L, 86400L, 3600L, 60L, 1L};
    private static final String[] UNIT_NAMES = {"centuries", "years", "days", "hours", "minutes", "seconds"};
    private static final String[] UNIT_NAME = {"century", "year", "day", "hour", "minute", "second"};

    public static String estimateCrackTime(String password) {
        int pool = 0;
        if (password.matches(".*[a-z].*")) pool += 26;
        if (password.matches(".*[A-Z].*")) pool += 26;
        if (password.matches(".*[0-9].*")) pool += 10;
        if (password.matches(".*[^a-zA-Z0-9].*")) pool += 33;
        double seconds = Math.pow(pool, password.length()) / 2 / GUESSES_PER_SECOND;

        if (seconds < 1) return "Instantly";
        if (seconds >= UNIT_SECONDS[0] * 1e6) return "Millions of centuries";
        for (int i = 0; i < UNIT_SECONDS.length; i++) {
            if (seconds >= UNIT_SECONDS[i]) {
                long n = (long) (seconds / UNIT_SECONDS[i]);
                return n + " " + (n == 1 ? UNIT_NAME[i] : UNIT_NAMES[i]);
            }
        }
        return "Instantly";
    }
}
