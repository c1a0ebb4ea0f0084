package com.albetor.somtodo.ui.phone;

import android.os.Bundle;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ui.TodoDetailsFragment;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.ui.BaseActionBarActivity;

/**
 * Opened by VIEW on a to-do (folders/{folder}/todos/{id}); hosts TodoDetailsFragment, which reads
 * the intent data itself, saves from its menu and closes this activity.
 */
public class TodoDetailsActivity extends BaseActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showTitle();
        setContentView(R.layout.activity_todo_details);

        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new TodoDetailsFragment())
                    .commit();
        }
    }
}
