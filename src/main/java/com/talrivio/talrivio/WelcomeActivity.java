/*
 * Shows the welcome layout. When the "enter" view is tapped, it starts MainActivity and finishes
 * itself, so Back from the main screen does not return here.
 */
package com.talrivio.talrivio;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talrivio.talrivio.common.base.BaseFragmentActivity;

/**
 * The first-launch page: a welcome picture and a button into the main screen.
 */
public class WelcomeActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dt_activity_welcome);
        findViewById(R.id.enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
