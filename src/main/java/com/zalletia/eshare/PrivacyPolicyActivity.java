/*
 * Builds a scrolling text view in code, showing a title and body chosen by the privacy_value
 * extra; any value other than 1, including a missing extra, shows the user agreement.
 */
package com.zalletia.eshare;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the privacy policy (extra privacy_value 1) or the user agreement (0). */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean policy = getIntent().getIntExtra("privacy_value", 0) == 1;
        TextView text = new TextView(this);
        // Padding is given in raw pixels, not dp.
        text.setPadding(32, 32, 32, 32);
        text.setText(getString(policy ? R.string.privacy_title : R.string.privacy_user) + "\n\n"
                + getString(policy ? R.string.privacy_policy_text : R.string.user_agreement_text));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
