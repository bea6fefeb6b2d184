/*
 * Shows the stored intruder records as a scrolling list, each with its time, details text and
 * photo, and lets the user delete one record or clear them all. onCreate blocks screen capture,
 * fits the bars around the system insets, builds the adapter and then calls loadLogs. loadLogs
 * reads the list from IntruderManager and switches between the empty message and the list with its
 * clear button. Both delete paths go through IntruderManager and then call loadLogs again, so the
 * screen is re-read from the manager after each change.
 */
package com.zalmefen.passguardpro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.zalmefen.passguardpro.model.IntruderLog;
import com.zalmefen.passguardpro.utils.IntruderManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class IntruderLogsActivity extends AppCompatActivity {

    private RecyclerView rvLogs;
    private TextView tvEmpty;
    private MaterialButton btnClear;
    private LogAdapter adapter;
    private IntruderManager intruderManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window's content out of screenshots and screen recordings.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                             android.view.WindowManager.LayoutParams.FLAG_SECURE);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_intruder_logs);
        View appBar = findViewById(R.id.app_bar_intruder);
        // With edge-to-edge the layout draws under the system bars, so the top inset goes to the
        // app bar as padding and the root takes only the side and bottom insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_intruder), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (appBar != null) appBar.setPadding(0, systemBars.top, 0, 0);
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });
        Toolbar toolbar = findViewById(R.id.toolbar_intruder);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rvLogs = findViewById(R.id.rv_intruder_logs);
        tvEmpty = findViewById(R.id.tv_intruder_empty);
        btnClear = findViewById(R.id.btn_clear_logs);

        intruderManager = new IntruderManager(this);
        // This has to run before loadLogs, because loadLogs calls adapter.setLogs and adapter
        // stays null until the adapter is set up.
        setupRecyclerView();
        loadLogs();

        btnClear.setOnClickListener(v -> showClearConfirmDialog());
    }

    private void setupRecyclerView() {
        rvLogs.setLayoutManager(new LinearLayoutManager(this));
        adapter = new LogAdapter();
        rvLogs.setAdapter(adapter);
    }

    /**
     * Re-reads the whole list on every call. When the list is empty, the adapter is not updated,
     * but the list view is GONE, so any old rows are not seen.
     */
    private void loadLogs() {
        List<IntruderLog> logs = intruderManager.getLogs();
        if (logs.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            rvLogs.setVisibility(View.GONE);
            btnClear.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvLogs.setVisibility(View.VISIBLE);
            btnClear.setVisibility(View.VISIBLE);
            adapter.setLogs(logs);
        }
    }

    private void showClearConfirmDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Clear All Logs")
                .setMessage("Are you sure you want to delete all intruder records and photos?")
                .setPositiveButton("Clear All", (dialog, which) -> {
                    // Reloading right after the clear lets the screen switch to the empty message
                    // once the manager returns no logs.
                    intruderManager.clearAllLogs();
                    loadLogs();
                    Toast.makeText(this, "Logs cleared", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts the same as the back button.
        onBackPressed();
        return true;
    }

    /**
     * Holds the list reference given to setLogs and rebinds every row on each change, with no
     * diffing.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.ViewHolder> {
        private List<IntruderLog> logs;

        public void setLogs(List<IntruderLog> logs) {
            this.logs = logs;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_intruder_log, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            IntruderLog log = logs.get(position);
            
            // The pattern gives the abbreviated month, a two-digit day and a four-digit year, then
            // a 24-hour time. The month name follows the device locale, and a new formatter is
            // made for each bound row.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy - HH:mm", Locale.getDefault());
            holder.tvTime.setText(sdf.format(new Date(log.getTimestamp())));
            holder.tvDetails.setText(log.getDetails());
            
            // The photo loads only when a path is set and the file still exists on disk; a
            // recycled row first drops the photo of the log it showed before.
            Glide.with(IntruderLogsActivity.this).clear(holder.ivPhoto);
            if (log.getPhotoPath() != null) {
                File photoFile = new File(log.getPhotoPath());
                if (photoFile.exists()) {
                    Glide.with(IntruderLogsActivity.this)
                            .load(photoFile)
                            .into(holder.ivPhoto);
                }
            }

            // The listener captures this row's log and deletes it by id, then reloads the full
            // list. Deleting the last record therefore brings up the empty message.
            holder.ivDelete.setOnClickListener(v -> {
                intruderManager.deleteLog(log.getId());
                loadLogs();
            });
        }

        @Override
        public int getItemCount() {
            // logs stays null until setLogs is first called, so the count is 0 before then instead
            // of throwing.
            return logs != null ? logs.size() : 0;
        }

        /**
         * Looks up the row's four views once per inflated row, so that binding reuses them.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            ImageView ivPhoto, ivDelete;
            TextView tvTime, tvDetails;

            ViewHolder(View itemView) {
                super(itemView);
                ivPhoto = itemView.findViewById(R.id.iv_intruder_photo);
                ivDelete = itemView.findViewById(R.id.iv_delete_log);
                tvTime = itemView.findViewById(R.id.tv_intruder_time);
                tvDetails = itemView.findViewById(R.id.tv_intruder_details);
            }
        }
    }
}
