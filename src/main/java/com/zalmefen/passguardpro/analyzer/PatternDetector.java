package com.zalmefen.passguardpro.analyzer;

import java.util.regex.Pattern;

/**
 * Weak-pattern checks used by PasswordAnalyzer. All checks ignore case.
 */
public class PatternDetector {
    private static final String[] KEYBOARD_ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm", "1qaz2wsx3edc", "!@#$%^&*()"};
    private static final String[] COMMON_WORDS = {"password", "passwd", "admin", "welcome", "login", "letmein",
            "qwerty", "monkey", "dragon", "master", "sunshine", "princess", "football", "baseball", "iloveyou",
            "secret", "shadow", "superman", "batman", "trustno1", "hello", "freedom", "whatever", "abc123"};
    // A year from 1900 to 2099, or a day-month-year style date such as 12/05/1990 or 1-1-24.
    private static final Pattern DATE = Pattern.compile("(19|20)\\d{2}|\\d{1,2}[/.-]\\d{1,2}[/.-]\\d{2,4}");

    /** Three or more characters in a row that step up or down by one, like "abc", "123" or "cba". */
    public static boolean hasSequentialPattern(String password) {
        String p = password.toLowerCase();
        for (int i = 0; i + 2 < p.length(); i++) {
            int d1 = p.charAt(i + 1) - p.charAt(i);
            int d2 = p.charAt(i + 2) - p.charAt(i + 1);
            if (d1 == d2 && (d1 == 1 || d1 == -1) && Character.isLetterOrDigit(p.charAt(i))
                    && Character.isLetterOrDigit(p.charAt(i + 2))) {
                return true;
            }
        }
        return false;
    }

    /** The same character three or more times in a row, like "aaa". */
    public static boolean hasRepeatedCharacters(String password) {
        for (int i = 0; i + 2 < password.length(); i++) {
            if (password.charAt(i) == password.charAt(i + 1) && password.charAt(i) == password.charAt(i + 2)) {
                return true;
            }
        }
        return false;
    }

    /** Four or more neighbouring keys of one keyboard row, either way, like "qwer" or "lkjh". */
    public static boolean hasKeyboardPattern(String password) {
        String p = password.toLowerCase();
        String reversed = new StringBuilder(p).reverse().toString();
        for (String row : KEYBOARD_ROWS) {
            for (int i = 0; i + 4 <= row.length(); i++) {
                String walk = row.substring(i, i + 4);
                if (p.contains(walk) || reversed.contains(walk)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsCommonWords(String password) {
        String p = password.toLowerCase();
        for (String word : COMMON_WORDS) {
            if (p.contains(word)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsDatePattern(String password) {
        return DATE.matcher(password).find();
    }
}
