/*
 * Edits a secure note, either a new one or one passed as JSON in the "NOTE_JSON" extra, and saves
 * it through VaultManager. A countdown run on a main-thread Handler ticks once a second. It shows
 * an overlay over the note after AUTO_LOCK_SECONDS ticks pass with no text change. Each edit
 * restarts the count, and tapping the overlay unlocks the note and restarts it. isLocked,
 * secondsRemaining and the single timerRunnable are shared between the watcher, the lifecycle
 * methods and the tick. onPause stops the ticks, and onResume restarts the full count unless the
 * note is locked.
 */
package com.zalmefen.passguardpro;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.zalmefen.passguardpro.model.VaultItem;
import com.zalmefen.passguardpro.utils.VaultManager;

import java.util.UUID;

public class NoteEditorActivity extends AppCompatActivity {

    private TextInputEditText etTitle;
    private EditText etContent;
    private FloatingActionButton btnSave;
    private VaultManager vaultManager;
    private Gson gson;
    private VaultItem currentItem;

    // Auto-lock logic
    private static final int AUTO_LOCK_SECONDS = 15;
    /**
     * Counts down once per tick from AUTO_LOCK_SECONDS; reaching 0 locks the note.
     */
    private int secondsRemaining = AUTO_LOCK_SECONDS;
    /**
     * Bound to the main looper, so the tick runnable can update views directly.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper());
    private boolean isLocked = false;
    private View blurOverlay;
    private TextView tvBlurMsg;
    private TextView tvTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                             android.view.WindowManager.LayoutParams.FLAG_SECURE);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_note_editor);

        View appBar = findViewById(R.id.app_bar_note);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_note_editor), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (appBar != null) appBar.setPadding(0, systemBars.top, 0, 0);
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        vaultManager = new VaultManager(this);
        gson = new Gson();

        Toolbar toolbar = findViewById(R.id.toolbar_note);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> finish());

        etTitle = findViewById(R.id.et_note_title);
        etContent = findViewById(R.id.et_note_content);
        blurOverlay = findViewById(R.id.view_blur_overlay);
        tvBlurMsg = findViewById(R.id.tv_blur_msg);
        tvTimer = findViewById(R.id.tv_auto_lock_timer);
        btnSave = findViewById(R.id.btn_save_note);

        // Load existing if passed
        if (getIntent().hasExtra("NOTE_JSON")) {
            // A non-null currentItem marks edit mode, so saveNote updates this same item instead
            // of making a new id.
            currentItem = gson.fromJson(getIntent().getStringExtra("NOTE_JSON"), VaultItem.class);
            etTitle.setText(currentItem.getTitle());
            etContent.setText(currentItem.getNotes());
        }

        btnSave.setOnClickListener(v -> saveNote());

        // The watchers are attached only after the loaded text is set, so filling in an existing
        // note does not count as an edit.
        setupAutoLock();
    }

    private void setupAutoLock() {
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                resetTimer();
            }
            @Override public void afterTextChanged(Editable s) {}
        };

        etTitle.addTextChangedListener(watcher);
        etContent.addTextChangedListener(watcher);

        blurOverlay.setOnClickListener(v -> unlockNote());

        resetTimer();
    }

    private void resetTimer() {
        secondsRemaining = AUTO_LOCK_SECONDS;
        // unlockNote clears isLocked before it calls back into resetTimer, so this call nests only
        // one level deep.
        if (isLocked) {
            unlockNote();
        }
        // Removing the pending tick before posting keeps a single tick chain. Without it each
        // keystroke would add another chain, and the count would drop several seconds per second.
        timerHandler.removeCallbacks(timerRunnable);
        timerHandler.postDelayed(timerRunnable, 1000);
        tvTimer.setText("Auto-Lock in " + secondsRemaining + "s");
    }

    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // Starting from 15, the 15th tick brings the count to 0 and locks, about 15 s after
            // the last reset. A locked state posts nothing further, so the chain ends there.
            if (!isLocked) {
                secondsRemaining--;
                if (secondsRemaining <= 0) {
                    lockNote();
                } else {
                    tvTimer.setText("Auto-Lock in " + secondsRemaining + "s");
                    timerHandler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Posts no new tick, so the countdown starts again only through unlockNote or resetTimer.
     */
    private void lockNote() {
        isLocked = true;
        blurOverlay.setVisibility(View.VISIBLE);
        tvBlurMsg.setVisibility(View.VISIBLE);
        tvTimer.setText("Note Locked");
    }

    private void unlockNote() {
        isLocked = false;
        blurOverlay.setVisibility(View.GONE);
        tvBlurMsg.setVisibility(View.GONE);
        resetTimer();
    }

    private void saveNote() {
        String title = etTitle.getText().toString();
        String content = etContent.getText().toString();

        // Only a fully empty title is rejected: a title of spaces passes because nothing is
        // trimmed, and the content may be empty.
        if (title.isEmpty()) {
            Toast.makeText(this, "Please enter a title", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentItem == null) {
            // A new note gets a random UUID as its id, with the current time as its timestamp.
            currentItem = new VaultItem(UUID.randomUUID().toString(), title, content, System.currentTimeMillis());
        } else {
            currentItem.setTitle(title);
            currentItem.setNotes(content);
            currentItem.setTimestamp(System.currentTimeMillis());
        }

        vaultManager.saveItem(currentItem);
        Toast.makeText(this, "Secure Note Saved", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the ticks here means time spent away does not count down. A locked note stays
        // locked until its overlay is tapped.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isLocked) resetTimer();
    }
}
