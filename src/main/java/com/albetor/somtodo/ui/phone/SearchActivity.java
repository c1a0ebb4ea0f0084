/*
 * Builds the search screen: onCreate adds a SearchFragment once, and onCreateOptionsMenu puts an
 * expanded, always-shown SearchView in the action bar. Its listener sends both typed and submitted
 * text to that fragment, which is looked up by container id on each call.
 */
package com.albetor.somtodo.ui.phone;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.SearchFragment;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.ui.BaseActionBarActivity;

/**
 * Hosts SearchFragment, which reads the extra "folder_id" from this activity's intent. The
 * search text comes from a SearchView in the action bar and is passed to
 * SearchFragment.search on every change.
 */
public class SearchActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle();
        setTitle(R.string.bottom_search);
        setContentView(R.layout.activity_search);

        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        // Only on first creation; after re-creation the fragment manager restores the existing
        // SearchFragment, and adding again would put a second one in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SearchFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.add(R.string.bottom_search);
        final SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        // Shows a text field from the start instead of a search icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                getSearchFragment().search(query);
                // Submit searches the same text again, then clears focus so the keyboard can
                // close.
                searchView.clearFocus();
                // Returning true marks the submit as handled, so SearchView fires no search action
                // of its own.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                getSearchFragment().search(newText);
                return true;
            }
        });
        MenuItemCompat.setActionView(searchItem, searchView);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Not cached, so a fragment restored after re-creation is still found.
     */
    private SearchFragment getSearchFragment() {
        return (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
