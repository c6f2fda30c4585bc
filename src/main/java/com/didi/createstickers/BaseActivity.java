/*
 * Makes the toolbar's up arrow act like the back button for every activity that extends this
 * class.
 */
package com.didi.createstickers;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
