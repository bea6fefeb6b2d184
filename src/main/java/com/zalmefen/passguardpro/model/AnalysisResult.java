/*
 * Holds the outcome of one password analysis: score, strength label, crack-time text, issue and
 * suggestion lists, and a common-password flag.
 */
package com.zalmefen.passguardpro.model;

import java.util.List;

public class AnalysisResult {
    private int score;
    private String strengthLevel;
    private String crackTime;
    private List<String> issues;
    private List<String> suggestions;
    private boolean isCommon;

    /**
     * The lists are kept as the given references, not copied, and isCommon starts false;
     * PasswordAnalyzer sets it afterwards through setCommon.
     */
    public AnalysisResult(int score, String strengthLevel, String crackTime, List<String> issues, List<String> suggestions) {
        this.score = score;
        this.strengthLevel = strengthLevel;
        this.crackTime = crackTime;
        this.issues = issues;
        this.suggestions = suggestions;
        this.isCommon = false;
    }

    public int getScore() { return score; }
    public String getStrengthLevel() { return strengthLevel; }
    public String getCrackTime() { return crackTime; }
    public List<String> getIssues() { return issues; }
    public List<String> getSuggestions() { return suggestions; }
    public boolean isCommon() { return isCommon; }
    public void setCommon(boolean common) { isCommon = common; }
}
