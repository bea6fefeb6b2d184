/*
 * Scores a password from 0 to 100 and reports a strength label, crack-time text, issues and
 * suggestions. The constructor loads a lower-cased common-password list from the app assets once.
 * analyze then checks that list, adds points for length and character classes, subtracts points
 * for patterns found by PatternDetector, clamps the score and picks a label. A common password is
 * labelled Compromised and gets a fixed crack-time text instead of a CrackTimeEstimator result.
 */
package com.zalmefen.passguardpro.analyzer;

import android.content.Context;

import com.zalmefen.passguardpro.model.AnalysisResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PasswordAnalyzer {
    private final Set<String> commonPasswords = new HashSet<>();

    public PasswordAnalyzer(Context context) {
        loadCommonPasswords(context);
    }

    /**
     * Each non-blank asset line is stored trimmed and lower-cased. A failure to open or read is
     * only printed, leaving the set empty or partly filled, so analyze then treats the missing
     * passwords as not common.
     */
    private void loadCommonPasswords(Context context) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("common_passwords.txt")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    commonPasswords.add(line.trim().toLowerCase());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public AnalysisResult analyze(String password) {
        // Null and empty input return score 0, "Too Short", "Instantly" and empty lists, with
        // isCommon left false.
        if (password == null || password.isEmpty()) {
            return new AnalysisResult(0, "Too Short", "Instantly", new ArrayList<>(), new ArrayList<>());
        }

        int score = 0;
        List<String> issues = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();
        // The lookup lower-cases the password but does not trim it, so the match ignores case
        // only.
        boolean isCommon = commonPasswords.contains(password.toLowerCase());

        // 1. Critical Check: Common Password List
        if (isCommon) {
            // A common password starts from 5 and still collects the length and class points
            // below, but its label is forced to Compromised whatever the score.
            score = 5; // Almost zero score
            issues.add("CRITICAL: Found in common password lists!");
            suggestions.add("This password is used by millions. CHANGE IT NOW.");
        }

        // 2. Length Heuristics (even for common, keep logic consistent)
        int length = password.length();
        // The short-length issue is added only for non-common passwords, since the critical issue
        // already covers common ones.
        if (length >= 8) score += 20; else if(!isCommon) issues.add("Too short (less than 8 characters)");
        if (length >= 12) score += 10;
        if (length >= 16) score += 10;

        // 3. Complexity
        boolean hasLower = password.matches(".*[a-z].*");
        boolean hasUpper = password.matches(".*[A-Z].*");
        boolean hasDigit = password.matches(".*[0-9].*");
        boolean hasSpecial = password.matches(".*[^a-zA-Z0-9].*");

        // The special class counts any character outside ASCII letters and digits, including
        // spaces. Example: "Tr0ub4dor&3x" has length 12, so it gets 20 + 10 for length plus 40 for
        // four classes, giving 70 before deductions.
        if (hasLower) score += 10;
        if (hasUpper) score += 10;
        if (hasDigit) score += 10;
        if (hasSpecial) score += 10;

        // 4. Patterns (Deductive)
        if (PatternDetector.hasSequentialPattern(password)) {
            score -= 10;
            issues.add("Contains sequential characters");
            suggestions.add("Avoid sequences like 'abc' or '123'");
        }
        if (PatternDetector.hasRepeatedCharacters(password)) {
            score -= 10;
            issues.add("Contains repeated characters");
            suggestions.add("Avoid repeating characters like 'aaa'");
        }
        if (PatternDetector.hasKeyboardPattern(password)) {
            score -= 15;
            issues.add("Contains keyboard patterns");
            suggestions.add("Avoid keyboard walks like 'qwerty'");
        }
        // The dictionary-word penalty is skipped for common passwords so they are not penalised
        // twice for the same weakness.
        if (PatternDetector.containsCommonWords(password) && !isCommon) {
            score -= 20;
            issues.add("Contains common dictionary words");
            suggestions.add("Don't use common words like 'password'");
        }
        if (PatternDetector.containsDatePattern(password)) {
            score -= 10;
            issues.add("Contains date/year");
            suggestions.add("Avoid using birth years or dates");
        }

        // Finalize Suggestions
        if (!hasLower) suggestions.add("Add lowercase letters");
        if (!hasUpper) suggestions.add("Add uppercase letters");
        if (!hasDigit) suggestions.add("Add numbers");
        if (!hasSpecial) suggestions.add("Add special characters");
        if (length < 12) suggestions.add("Increase length to at least 12 characters");

        // Clamping keeps the score in 0..100 after deductions; the thresholds below are exclusive
        // upper bounds, so 70 is Strong and 69 is Medium.
        if (score < 0) score = 0;
        if (score > 100) score = 100;

        // Strength Logic
        String strength;
        if (isCommon) strength = "Compromised";
        else if (score < 40) strength = "Weak";
        else if (score < 70) strength = "Medium";
        else if (score < 90) strength = "Strong";
        else strength = "Very Strong";

        String crackTime = isCommon ? "Instant (Automated)" : CrackTimeEstimator.estimateCrackTime(password);
        AnalysisResult result = new AnalysisResult(score, strength, crackTime, issues, suggestions);
        result.setCommon(isCommon);
        return result;
    }
}
