/*
 * Lets the user choose one of three launcher identities and switches which launcher component of
 * the package is enabled. onCreate lays out the screen, wires card taps to selectAlias, then asks
 * PackageManager which alias is enabled so the matching radio button starts checked. selectedAlias
 * is the shared state: the startup check and card taps write it, and applyDisguise reads it.
 * Applying enables the chosen component, disables the other two, then closes every activity of the
 * task and ends the process after 500 ms.
 */
package com.zalmefen.passguardpro;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public class AppDisguiseActivity extends AppCompatActivity {

    private MaterialCardView cardDefault, cardCalculator, cardNotes;
    private RadioButton rbDefault, rbCalculator, rbNotes;
    private MaterialButton btnApply;

    /**
     * Holds the value "Default" only until updateCurrentSelection overwrites it in onCreate; the
     * strings must match those in selectAlias and the applyDisguise switch exactly, and any other
     * value falls through to LauncherDefault.
     */
    private String selectedAlias = "Default";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_app_disguise);
        
        View appBar = findViewById(R.id.app_bar_disguise);
        // Splits the system-bar insets: the top inset pads the app bar so the toolbar sits below
        // the status bar, while the left, right and bottom insets pad the root so content clears
        // the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_disguise), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (appBar != null) {
                appBar.setPadding(0, systemBars.top, 0, 0);
            }
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        Toolbar toolbar = findViewById(R.id.toolbar_disguise);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The order matters because setupListeners and updateCurrentSelection both use the view
        // fields that initViews assigns; calling either first would dereference null fields.
        initViews();
        setupListeners();
        updateCurrentSelection();
    }

    private void initViews() {
        cardDefault = findViewById(R.id.card_default);
        cardCalculator = findViewById(R.id.card_calculator);
        cardNotes = findViewById(R.id.card_notes);

        rbDefault = findViewById(R.id.rb_default);
        rbCalculator = findViewById(R.id.rb_calculator);
        rbNotes = findViewById(R.id.rb_notes);

        btnApply = findViewById(R.id.btn_apply_disguise);
    }

    private void setupListeners() {
        cardDefault.setOnClickListener(v -> selectAlias("Default"));
        cardCalculator.setOnClickListener(v -> selectAlias("Calculator"));
        cardNotes.setOnClickListener(v -> selectAlias("Notes"));

        btnApply.setOnClickListener(v -> applyDisguise());
    }

    /**
     * Keeps the three radio buttons in step with selectedAlias, so exactly one is checked for each
     * known string; an unknown string is stored but leaves none checked.
     */
    private void selectAlias(String alias) {
        selectedAlias = alias;
        rbDefault.setChecked(alias.equals("Default"));
        rbCalculator.setChecked(alias.equals("Calculator"));
        rbNotes.setChecked(alias.equals("Notes"));
    }

    private void updateCurrentSelection() {
        PackageManager pm = getPackageManager();
        String pkg = getPackageName();

        // Only an explicit ENABLED state counts, so components still in the manifest's default
        // state fall through to "Default". Calculator is tested first, so it wins if both it and
        // Notes report enabled.
        if (pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".LauncherCalculator")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            selectAlias("Calculator");
        } else if (pm.getComponentEnabledSetting(new ComponentName(pkg, pkg + ".LauncherNotes")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            selectAlias("Notes");
        } else {
            selectAlias("Default");
        }
    }

    private void applyDisguise() {
        PackageManager pm = getPackageManager();
        String pkg = getPackageName();

        ComponentName defaultAlias = new ComponentName(pkg, pkg + ".LauncherDefault");
        ComponentName calculatorAlias = new ComponentName(pkg, pkg + ".LauncherCalculator");
        ComponentName notesAlias = new ComponentName(pkg, pkg + ".LauncherNotes");
        // Starting from the default alias means "Default", or any unmatched value, maps to
        // LauncherDefault.
        ComponentName activeAlias = defaultAlias;

        // Determine target
        switch (selectedAlias) {
            case "Calculator":
                activeAlias = calculatorAlias;
                break;
            case "Notes":
                activeAlias = notesAlias;
                break;
        }

        // Apply states
        pm.setComponentEnabledSetting(activeAlias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        
        // The target was enabled before these disables run, and each disable skips the target, so
        // the chosen alias is never switched off in this method; DONT_KILL_APP asks the system not
        // to kill the app on each change.
        if (!activeAlias.equals(defaultAlias)) pm.setComponentEnabledSetting(defaultAlias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        if (!activeAlias.equals(calculatorAlias)) pm.setComponentEnabledSetting(calculatorAlias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        if (!activeAlias.equals(notesAlias)) pm.setComponentEnabledSetting(notesAlias, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        Toast.makeText(this, "App disguised as " + selectedAlias + ". Icon will update soon.", Toast.LENGTH_LONG).show();
        
        // Exit the app after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The 500 ms delay on the main looper gives the toast time to be shown before
            // finishAffinity closes the task's activities and System.exit ends the process.
            finishAffinity(); // Close all activities
            System.exit(0);   // Kill the process
        }, 500);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves the same as the back button.
        onBackPressed();
        return true;
    }
}
