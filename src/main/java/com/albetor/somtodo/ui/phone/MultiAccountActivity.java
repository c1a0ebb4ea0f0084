/*
 * Shows MultiAccountFragment as the whole content view and passes every activity result on to it,
 * which Fragment and FragmentActivity do not do by themselves.
 */
package com.albetor.somtodo.ui.phone;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.albetor.somtodo.ui.MultiAccountFragment;
import com.albetor.ui.BaseActivity;

public class MultiAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on first creation; after a recreation the fragment manager restores the
        // fragment under the same tag, so it is not built again.
        if (savedInstanceState == null) {
            MultiAccountFragment multiAccountFragment = MultiAccountFragment.newInstance(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, multiAccountFragment, "multi_account_fragment");
            transaction.commit();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Looked up by the tag used when it was added, so results still reach it after a
        // recreation; if no fragment is found, the result goes nowhere.
        MultiAccountFragment fragment = (MultiAccountFragment) getSupportFragmentManager().findFragmentByTag("multi_account_fragment");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

}
