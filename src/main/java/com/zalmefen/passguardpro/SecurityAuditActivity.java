/*
 * Audits the vault's password entries and shows the results on one screen. onCreate binds the
 * views and creates the list adapter, VaultManager and PasswordAnalyzer, then calls runAudit once.
 * runAudit reads every vault item, scores each password-type entry and counts weak and reused
 * passwords. It then writes the average score, the counts and a text summary into the views.
 * Entries scoring under 60 go to the inner adapter, which reuses the item_vault row but leaves
 * only a copy-to-clipboard action.
 */
package com.zalmefen.passguardpro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalmefen.passguardpro.analyzer.PasswordAnalyzer;
import com.zalmefen.passguardpro.model.AnalysisResult;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.utils.VaultManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecurityAuditActivity extends AppCompatActivity {

    private TextView tvOverallScore, tvWeakCount, tvReusedCount, tvAuditSummary, tvWeakListTitle;
    private ProgressBar progressOverall;
    private RecyclerView rvWeakPasswords;
    private VaultManager vaultManager;
    private PasswordAnalyzer analyzer;
    /**
     * Created with an empty list in onCreate, so the RecyclerView has an adapter before runAudit
     * supplies the weak entries.
     */
    private WeakPasswordAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_security_audit);
        
        View appBar = findViewById(R.id.app_bar_audit);
        // The top system-bar inset pads the app bar so the toolbar clears the status bar, while
        // the side and bottom insets pad the root; the root's top padding stays zero so the top
        // inset is not applied twice.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_audit), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (appBar != null) appBar.setPadding(0, systemBars.top, 0, 0);
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        Toolbar toolbar = findViewById(R.id.toolbar_audit);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvOverallScore = findViewById(R.id.tv_overall_score);
        tvWeakCount = findViewById(R.id.tv_weak_count);
        tvReusedCount = findViewById(R.id.tv_reused_count);
        tvAuditSummary = findViewById(R.id.tv_audit_summary);
        tvWeakListTitle = findViewById(R.id.tv_weak_list_title);
        progressOverall = findViewById(R.id.progress_overall);
        rvWeakPasswords = findViewById(R.id.rv_weak_passwords);
        rvWeakPasswords.setLayoutManager(new LinearLayoutManager(this));

        adapter = new WeakPasswordAdapter(new ArrayList<>());
        rvWeakPasswords.setAdapter(adapter);

        vaultManager = new VaultManager(this);
        analyzer = new PasswordAnalyzer(this);
        
        // Must come after the views, adapter, vault manager and analyzer are assigned, since
        // runAudit uses all of them.
        runAudit();
    }

    private void runAudit() {
        List<VaultItem> items = vaultManager.getItems();
        // On an empty vault, or one with no password entries below, only the summary text is set;
        // the score, counts, progress bar and list keep whatever the layout defines.
        if (items.isEmpty()) {
            tvAuditSummary.setText("Your vault is empty. Add some passwords to run a security audit.");
            return;
        }

        int totalScore = 0;
        int weakCount = 0;
        int passwordItemCount = 0;
        // Keys are the raw password strings, so two entries count as reuse only when their
        // passwords match exactly.
        Map<String, Integer> passwordFrequency = new HashMap<>();
        List<VaultItem> weakItems = new ArrayList<>();

        for (VaultItem item : items) {
            if (item.getType() == 0) { // Only check passwords
                passwordItemCount++;
                String pass = item.getPassword();
                AnalysisResult result = analyzer.analyze(pass);
                totalScore += result.getScore();

                // This weak threshold is separate from the 80 and 50 bands used for the summary
                // wording, so a score of 55 joins the weak list yet the average can still get the
                // middle summary line.
                if (result.getScore() < 60) {
                    weakCount++;
                    weakItems.add(item);
                }

                // Reuse check
                passwordFrequency.put(pass, passwordFrequency.getOrDefault(pass, 0) + 1);
            }
        }

        // Also keeps the average below from dividing by zero when every item is of another type.
        if (passwordItemCount == 0) {
            tvAuditSummary.setText("No passwords found in vault to audit.");
            return;
        }

        // Counts entries, not distinct passwords: frequencies 2, 3 and 1 give 2 + 3 = 5 reused
        // accounts, and a password used once adds nothing.
        int reusedCount = 0;
        for (int count : passwordFrequency.values()) {
            if (count > 1) reusedCount += count;
        }

        // Integer division truncates: scores 70, 55 and 90 total 215, and 215 / 3 gives 71.
        int averageScore = totalScore / passwordItemCount;
        tvOverallScore.setText(String.valueOf(averageScore));
        progressOverall.setProgress(averageScore);
        tvWeakCount.setText(String.valueOf(weakCount));
        tvReusedCount.setText(String.valueOf(reusedCount));

        // The title and the list are shown or hidden together, so a heading never appears over an
        // empty list.
        if (!weakItems.isEmpty()) {
            tvWeakListTitle.setVisibility(View.VISIBLE);
            rvWeakPasswords.setVisibility(View.VISIBLE);
            adapter.updateItems(weakItems);
        } else {
            tvWeakListTitle.setVisibility(View.GONE);
            rvWeakPasswords.setVisibility(View.GONE);
        }

        // Detailed Report
        StringBuilder summary = new StringBuilder();
        if (averageScore >= 80) {
            summary.append("Excellent! Your overall vault security is very strong.\n\n");
        } else if (averageScore >= 50) {
            summary.append("Good, but there is room for improvement.\n\n");
        } else {
            summary.append("Warning: Your vault security is low. Follow the recommendations below.\n\n");
        }

        if (reusedCount > 0) {
            summary.append("• You are reusing passwords across ").append(reusedCount).append(" accounts. This is a major risk. If one service is breached, all these accounts are vulnerable.\n\n");
        }
        if (weakCount > 0) {
            summary.append("• ").append(weakCount).append(" of your passwords are weak. Use the built-in Password Generator to create stronger ones.\n\n");
        }
        // This line is added only when both earlier bullets were skipped, so the summary holds the
        // rating line plus either the warnings or this line.
        if (reusedCount == 0 && weakCount == 0) {
            summary.append("• All your passwords are unique and strong. Keep it up!");
        }

        tvAuditSummary.setText(summary.toString());
    }

    /**
     * Up navigation acts like the back button and reports the event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * An inner class, not a static one, so the copy listener can call the activity's
     * getSystemService and use the activity as the Toast context.
     */
    private class WeakPasswordAdapter extends RecyclerView.Adapter<WeakPasswordAdapter.ViewHolder> {
        private List<VaultItem> items;

        public WeakPasswordAdapter(List<VaultItem> items) { this.items = items; }

        /**
         * Keeps the given list reference rather than copying it, then redraws every row.
         */
        public void updateItems(List<VaultItem> newItems) {
            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vault, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            VaultItem item = items.get(position);
            holder.tvTitle.setText(item.getTitle());
            holder.tvUsername.setText(item.getUsername());
            // Hides the username line for null or empty usernames so the row leaves no blank gap.
            holder.tvUsername.setVisibility(TextUtils.isEmpty(item.getUsername()) ? View.GONE : View.VISIBLE);
            
            holder.tvPassword.setText(item.getPassword());
            // The item_vault row carries edit, delete and transfer icons; they are hidden on every
            // bind, which also resets rows the RecyclerView recycles.
            holder.ivEdit.setVisibility(View.GONE);
            holder.ivDelete.setVisibility(View.GONE);
            holder.ivTransfer.setVisibility(View.GONE);
            holder.ivCopy.setVisibility(View.VISIBLE);
            
            // The listener captures this row's item, and each bind sets a fresh one, so a recycled
            // holder always copies the password it currently shows.
            holder.ivCopy.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Password", item.getPassword());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(SecurityAuditActivity.this, "Password copied", Toast.LENGTH_SHORT).show();
            });
        }

        @Override
        public int getItemCount() { return items.size(); }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle, tvUsername, tvPassword;
            ImageView ivEdit, ivDelete, ivCopy, ivTransfer;
            LinearLayout layoutPassword;

            public ViewHolder(View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.tvTitle);
                tvUsername = itemView.findViewById(R.id.tvUsername);
                tvPassword = itemView.findViewById(R.id.tvPassword);
                ivCopy = itemView.findViewById(R.id.ivCopy);
                ivEdit = itemView.findViewById(R.id.ivEdit);
                ivDelete = itemView.findViewById(R.id.ivDelete);
                ivTransfer = itemView.findViewById(R.id.ivTransfer);
                layoutPassword = itemView.findViewById(R.id.layoutPassword);
                // Sets the password row visible whatever the layout's default, since this screen
                // always shows the password text.
                layoutPassword.setVisibility(View.VISIBLE);
            }
        }
    }
}
