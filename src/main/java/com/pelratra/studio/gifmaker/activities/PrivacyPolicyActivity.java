/*
 * A single-screen activity: onCreate inflates the policy layout and wires its back button to
 * finish, so leaving the screen needs no other state.
 */
package com.pelratra.studio.gifmaker.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pelratra.studio.gifmaker.R;

/**
 * Shows the privacy policy text; the back button closes the screen.
 */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_privacy_policy);
        // The layout must hold btn_back_privacy, or findViewById returns null and onCreate fails.
        findViewById(R.id.btn_back_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
