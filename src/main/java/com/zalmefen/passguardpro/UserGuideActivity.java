/*
 * Shows the static user-guide text under a toolbar with an up arrow, marks the window secure and
 * applies system-bar insets by hand.
 */
package com.zalmefen.passguardpro;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class UserGuideActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of this window and hides its content
        // in the recent-apps view.
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE
        );
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_user_guide);

        View appBar = findViewById(R.id.app_bar_guide);
        // The top inset pads only the app bar, so its background runs under the status bar while
        // its content sits below it; the root takes the side and bottom insets, so the top is not
        // padded twice.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.root_guide), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            if (appBar != null) {
                appBar.setPadding(0, systemBars.top, 0, 0);
            }
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });

        Toolbar toolbar = findViewById(R.id.toolbar_guide);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView tvGuideContent = findViewById(R.id.tv_guide_content);
        tvGuideContent.setText(R.string.user_guide_content);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
