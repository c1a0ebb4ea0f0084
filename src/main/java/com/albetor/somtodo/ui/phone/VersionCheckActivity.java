package com.albetor.somtodo.ui.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albetor.somtodo.BuildConfig;
import com.albetor.somtodo.R;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BaseActionBarActivity;
import com.albetor.util.FontHelper;

/**
 * Shows the installed version and the newest one the server reported (stored by
 * BackgroundUtils.refreshUpdateInfo). The store button appears only when Utils.isUpdate finds
 * the stored version code higher than the installed one.
 */
public class VersionCheckActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle();
        setContentView(R.layout.activity_version_check);

        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        TextView currentVersion = (TextView) findViewById(R.id.current_version);
        TextView latestVersion = (TextView) findViewById(R.id.latest_version);
        Button updateButton = (Button) findViewById(R.id.update_button);
        FontHelper.getInstance(getApplicationContext()).setFont(currentVersion);
        FontHelper.getInstance(getApplicationContext()).setFont(latestVersion);
        FontHelper.getInstance(getApplicationContext()).setFont(updateButton);

        currentVersion.setText(BuildConfig.VERSION_NAME);

        // Null until the server has answered once; the field then stays empty.
        String latest = PrefUtils.getSomManVersionName(getApplicationContext());
        if (latest != null) {
            latestVersion.setText(latest);
        }

        if (Utils.isUpdate(this)) {
            updateButton.setVisibility(View.VISIBLE);
            updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.goMarket(VersionCheckActivity.this);
                }
            });
        } else {
            updateButton.setVisibility(View.GONE);
        }
    }
}
