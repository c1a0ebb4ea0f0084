/*
 * Shows a full-screen message with edge-to-edge padding and dark system bar icons. It sets the
 * title in bold and the content in the regular font through FontHelper. Tapping the start button
 * closes it; it sets no result and reads nothing from its intent.
 */
package com.albetor.somtodo.ui.phone;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.util.FontHelper;

public class CongratulationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);

        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true); // 밝은 배경이면 어두운 아이콘

        FontHelper.getInstance(getApplicationContext()).setFontBold((TextView) findViewById(R.id.title));
        FontHelper.getInstance(getApplicationContext()).setFont((TextView) findViewById(R.id.content), 0);
        // The start button does nothing but finish, returning to whatever screen opened this one.
        findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
