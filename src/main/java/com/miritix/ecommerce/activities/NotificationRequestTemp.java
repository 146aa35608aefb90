/*
 * Opens the "request" extra as a VIEW intent when it starts with "http", which also matches https,
 * and then always finishes without showing any UI.
 */
package com.miritix.ecommerce.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class NotificationRequestTemp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();
    }

    private void initView() {
        if (getIntent() != null) {
            String notificationRequest = getIntent().getStringExtra("request");
            if (notificationRequest != null && notificationRequest.startsWith("http")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(notificationRequest)));
            }
        }
        finish();
    }
}
