/*
 * Activity with no UI of its own: on creation it logs an update-notification analytics event,
 * sends the user to the market via Utils.goMarket and finishes at once.
 */
package com.albetor.somtodo.ui.phone;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.Utils;

public class MarketActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Update", "Notification");
        Utils.goMarket(this);
        finish();
    }
}
