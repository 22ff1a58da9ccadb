/*
 * Shows a consent result screen that closes only through its OK button. onCreate inflates the
 * layout and finds the button, then attaches a listener that reports the current acceptance state
 * to BxAds and finishes the activity.
 */
package com.galvenor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galvenor.bxads.R;
import com.buongiorno.wrapper.SuperStartActivity;

public class GDPRResultActivity extends SuperStartActivity {

    private Button okButton;

    @Override
    public void onBackPressed() {
        // Back navigation is disabled; the screen is closed only through the OK button.
    }

    /**
     * Returns an explicit intent with no extras for starting this screen.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, GDPRResultActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr_result);

        initViews();
        // Must run after initViews, because it sets the listener on the button that initViews
        // found.
        prepareResult();
    }

    private void initViews() {
        okButton = findViewById(R.id.resultOkBtn);
    }

    private void prepareResult() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BxAds.onConsentResultCallback(true, BxAds.isConsentAccepted(), true);
                finish();
            }
        });
    }
}
