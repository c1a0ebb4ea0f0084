/*
 * Shows a font preference whose summary is the current font name. Tapping it opens a single-choice
 * dialog of all font names, with the stored setting checked. Picking a different font sends an
 * analytics event, saves the index, updates the summary, returns RESULT_OK and closes the screen.
 * Picking the current font closes nothing and changes nothing.
 */
package com.albetor.somtodo.ui.phone;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.albetor.somtodo.R;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.UIUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.ui.BasePreferenceActivity;

public class FontSettingActivity extends BasePreferenceActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle();

        setContentView(R.layout.activity_setting);
        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true); // 밝은 배경이면 어두운 아이콘

        addPreferencesFromResource(R.xml.fontsetting);

        initPreferences();
    }

    private void initPreferences() {
        final Preference fontChange = findPreference("preference_font");
        fontChange.setSummary(Utils.getFontName(getApplicationContext()));
        fontChange.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                UIUtils.showFontChoiceListDialog(
                        FontSettingActivity.this,
                        R.string.font_setting,
                        Utils.getFontNames(getApplicationContext()),
                        PrefUtils.getFontSetting(getApplicationContext()),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // The checked position in the dialog's list indexes the same array
                                // from getFontNames, so it maps directly to a stored font setting.
                                ListView lw = ((AlertDialog) dialog).getListView();
                                int pos = lw.getCheckedItemPosition();

                                // Choosing the font already in use returns early: no event, no
                                // result and no finish.
                                if (PrefUtils.getFontSetting(getApplicationContext()) == pos) {
                                    return;
                                }

                                GaEventUtils.sendEvent(getApplicationContext(), "Phone", "Button",
                                        Utils.getFontNames(getApplicationContext())[pos]);

                                PrefUtils.putFontSetting(getApplicationContext(), pos);
                                fontChange.setSummary(Utils.getFontName(getApplicationContext()));
                                // RESULT_OK tells a caller that started this screen for a result
                                // that the font changed.
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                ).show();
                // Returning false leaves any default click handling of the preference in place.
                return false;
            }
        });
    }
}
