/*
 * Shows an expandable list of the permissions the app asks for and lets the user request them all
 * from one button. Each parent row holds an icon, a title and an allowed or not-allowed label, and
 * each has exactly one child row with its description. The label is read from the system each time
 * a row is bound, so onResume only has to notify the adapter to refresh every label. onResume
 * closes the screen as soon as every entry in PermissionTkbList.PERMISSION_ALL is granted.
 * Activity results are forwarded to the PermissionUtils instance that started the request.
 */
package com.albetor.somtodo.ui.phone;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;
import com.albetor.somtodo.R;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.permission.PermissionListener;
import com.albetor.somtodo.util.permission.PermissionTkbList;
import com.albetor.somtodo.util.permission.PermissionUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PermissionRequestActivity extends AppCompatActivity {
    private static final String TAG = "PermissionRequestActivi";
    public static final int REQUEST_CODE = 12001;

    private TextView mTvTopTitle;
    private RecyclerView mRecyclerView;
    private PermissionListAdapter mAdapter;
    private FrameLayout mFrameRequest;
    /**
     * Created in onCreate before initViews, because the request button's click handler and
     * onActivityResult both use it.
     */
    private PermissionUtils mPermissionUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before initViews, so mPermissionUtils exists by the time the request
        // button can be clicked.
        mPermissionUtils = new PermissionUtils(PermissionRequestActivity.this);
        initViews();
        // Called after initViews because it attaches the adapter to mRecyclerView, which initViews
        // looks up.
        initAdapterData();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The null check covers a result that arrives while this field is not set; otherwise the
        // request and result codes go back to the helper that made the request.
        if(mPermissionUtils != null) {
            mPermissionUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    private void initViews() {
        setContentView(R.layout.activity_permission_request);
        EdgeToEdgeUtil.applyEdgeToEdgePadding(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);

        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The toolbar is installed as the support action bar and then hidden at once, so no action
        // bar is visible on this screen.
        getSupportActionBar().hide();

        mTvTopTitle = (TextView) findViewById(R.id.text_permission_top_title_desc);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mFrameRequest = (FrameLayout) findViewById(R.id.frame_permission_bt_container);
        mFrameRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });



        /// Top Description
        String tmpTitle = getString(R.string.permission_request_top_title_desc);
        SpannableStringBuilder sps = new SpannableStringBuilder(tmpTitle);
        String highlightText = getString(R.string.permission_request_top_title_desc_highlight);
        // indexOf returns -1 when the highlight text is missing, so the spans are only set inside
        // the contains check; with the highlight at index 10 and 5 chars long, both spans cover
        // [10, 15).
        int start = tmpTitle.indexOf(highlightText);
        if (tmpTitle.contains(highlightText)) {
            // The background and foreground spans share the same range, so the highlighted words
            // get both a fill colour and a text colour.
            BackgroundColorSpan bcpSpan = new BackgroundColorSpan(Color.parseColor("#FFFFDE17"));
            sps.setSpan(bcpSpan, start, start + highlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            ForegroundColorSpan fgpSpan = new ForegroundColorSpan(Color.parseColor("#FF454545"));
            sps.setSpan(fgpSpan, start, start + highlightText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mTvTopTitle.setText(sps);
    }

    private void initAdapterData(){
        /// 권한 목록 만들기
        final ArrayList<ParentListItem> permissionList = new ArrayList<ParentListItem>();
        // The storage entry depends on the SDK level: below 30 it uses WRITE_EXTERNAL_STORAGE,
        // from 30 to 32 READ_EXTERNAL_STORAGE, and from 33 up it is left out, so the list has
        // three rows below 33 and two rows from 33.
        if(Build.VERSION.SDK_INT < 33) {    // Android 12 이하
            if(Build.VERSION.SDK_INT >= 30) {// 저장공간접근 권한 [R ~]
                // The storage row is the only one passed true here, so it is the one that opens
                // already expanded.
                PermissionTitleItem permissionItem = makePermissionParentItem(R.drawable.permission_folder_icon, getString(R.string.permission_name_READ_EXTERNAL_STORAGE), Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_request_storage_desc), true);
                permissionList.add(permissionItem);
            } else {        // [~ Q]
                PermissionTitleItem permissionItem = makePermissionParentItem(R.drawable.permission_folder_icon, getString(R.string.permission_name_WRITE_EXTERNAL_STORAGE), Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.permission_request_storage_desc), true);
                permissionList.add(permissionItem);
            }
        }
        // 접근계정 권한
        PermissionTitleItem permissionItem2 = makePermissionParentItem(R.drawable.permission_people_icon, getString(R.string.permission_name_GET_ACCOUNTS), Manifest.permission.GET_ACCOUNTS, getString(R.string.permission_get_account_desc), false);
        permissionList.add(permissionItem2);
        // 전화 접근 권한
        PermissionTitleItem permissionItem3 = makePermissionParentItem(R.drawable.permission_phone_icon, getString(R.string.permission_name_READ_PHONE_STATE), Manifest.permission.READ_PHONE_STATE, getString(R.string.permission_request_phone_desc), false);
        permissionList.add(permissionItem3);

        mAdapter = new PermissionListAdapter(permissionList);
        // Both callbacks only read the item at the given position; expanding and collapsing itself
        // is handled by the adapter.
        mAdapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener(){
            @Override
            public void onListItemExpanded(int position){
                PermissionTitleItem expandeItem = (PermissionTitleItem) mAdapter.getParentItemList().get(position);
            }

            @Override
            public void onListItemCollapsed(int position){
                PermissionTitleItem collapseItem = (PermissionTitleItem) mAdapter.getParentItemList().get(position);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        // The LinearLayoutManager lays the parent and child rows out in one vertical list.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

    }
    /**
     * Builds a parent row with a one-element child list holding the description, so every
     * permission row expands to exactly one description row.
     */
    private PermissionTitleItem makePermissionParentItem(int iconResId, String titleName, String manifestPermissionString, String description, boolean initExpanded){
        PermissionDescriptionItem childItem =  new PermissionDescriptionItem();
        childItem.setDescription(description);
        List<PermissionDescriptionItem> listItemList = new ArrayList<>();
        listItemList.add(childItem);
        PermissionTitleItem item = new PermissionTitleItem();
        item.setTitle(titleName);
        item.setIconResId(iconResId);
        item.setPermissionManifestName(manifestPermissionString);
        item.setChildItemList(listItemList);
        item.setInitExpanded(initExpanded);
        return item;
    }


    /**
     * Inflates and binds two row types: parent rows from PermissionTitleItem and child rows from
     * PermissionDescriptionItem. The library decides which kind to create for each position.
     */
    private class PermissionListAdapter extends ExpandableRecyclerAdapter<ParentItemViewHolder, ChildItemViewHolder> {

        public PermissionListAdapter(List<? extends ParentListItem> parentItemList) {
            super(parentItemList);
        }

        @Override
        public ParentItemViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
            // Inflating with attachToRoot false lets the RecyclerView add the row itself.
            View view = getLayoutInflater().inflate(R.layout.row_permission_request_title, parentViewGroup, false);
            return new ParentItemViewHolder(view);
        }

        @Override
        public ChildItemViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
            View view = getLayoutInflater().inflate(R.layout.row_permission_request_desc, childViewGroup, false);
            return new ChildItemViewHolder(view);
        }

        @Override
        public void onBindParentViewHolder(ParentItemViewHolder parentViewHolder, int position, ParentListItem parentListItem) {
            PermissionTitleItem item = (PermissionTitleItem) parentListItem;
            /// 타이틀과 왼쪽 아이콘
            parentViewHolder.tvTitle.setText(item.getTitle());
            parentViewHolder.imgIcon.setImageResource(item.getIconResId());
            /// 타이틀 오른쪽의 권한 상태
            boolean isPermission = item.isPermission();
            // The label takes the form "[<allow text>]" or "[<not allow text>]", and the ARGB
            // colour picked to match it is applied below.
            String statusDesc = "[" + getString(isPermission ? R.string.allow : R.string.not_allow) + "]";
            int color = Color.parseColor(isPermission ? "#FF5D9C76" : "#FF959595");

            SpannableStringBuilder sps = new SpannableStringBuilder(statusDesc);
            // Searching a string for itself gives 0, so the span runs from 0 to the full length
            // and colours the whole label, brackets included.
            int start = statusDesc.indexOf(statusDesc);
            ForegroundColorSpan fgpSpan = new ForegroundColorSpan(color);
            sps.setSpan(fgpSpan, start, start + statusDesc.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            parentViewHolder.tvStatus.setText(sps);
        }

        @Override
        public void onBindChildViewHolder(ChildItemViewHolder childViewHolder, int position, Object childListItem) {
            PermissionDescriptionItem childDesc = (PermissionDescriptionItem) childListItem;
            childViewHolder.tvDescription.setText(childDesc.getDescription());
        }
    }

    /**
     * Holds the views of one parent row. It shows the arrow at 180 degrees when the row is
     * expanded and 0 when it is collapsed, and animates the arrow when the row is toggled.
     */
    public class ParentItemViewHolder extends ParentViewHolder {
        private static final float INITIAL_POSITION = 0.0f;
        private static final float ROTATED_POSITION = 180.0f;

        public ImageView imgIcon;
        public ImageView imgArrow;      // 펼침 방향
        public TextView tvTitle;
        public TextView tvStatus;       // 권한 유무

        /**
         * Default constructor.
         *
         * @param itemView The {@link View} being hosted in this ViewHolder
         */
        public ParentItemViewHolder(View itemView) {
            super(itemView);
            imgIcon = (ImageView)itemView.findViewById(R.id.image_permission_title_icon);
            imgArrow = (ImageView)itemView.findViewById(R.id.image_permission_title_arrow);
            tvTitle = (TextView)itemView.findViewById(R.id.text_permission_title);
            tvStatus = (TextView)itemView.findViewById(R.id.text_permission_title_status);
        }

        @Override
        public void setExpanded(boolean expanded){
            // setExpanded sets a fixed rotation, so a row bound again after recycling shows the
            // arrow matching its state with no animation.
            super.setExpanded(expanded);
            if(expanded){
                imgArrow.setRotation(ROTATED_POSITION);
            }else{
                imgArrow.setRotation(INITIAL_POSITION);
            }
        }

        @Override
        public void onExpansionToggled(boolean expanded) {
            super.onExpansionToggled(expanded);

            RotateAnimation rotateAnimation;
            if (expanded) { // rotate clockwise
                // Both branches end at 0 degrees and start from +180 or -180, so the arrow turns
                // through half a circle in opposite directions; 0.5f RELATIVE_TO_SELF puts the
                // pivot at the arrow's centre.
                rotateAnimation = new RotateAnimation(ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            } else { // rotate counterclockwise
                rotateAnimation = new RotateAnimation(-1 * ROTATED_POSITION,
                        INITIAL_POSITION,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            }

            rotateAnimation.setDuration(200);
            // fillAfter keeps the end frame of the animation after its 200 ms run, so the arrow
            // does not snap back to where it started.
            rotateAnimation.setFillAfter(true);
            imgArrow.startAnimation(rotateAnimation);
        }
    }

    public class ChildItemViewHolder extends ChildViewHolder {

        public TextView tvDescription;

        /**
         * Default constructor.
         *
         * @param itemView The {@link View} being hosted in this ViewHolder
         */
        public ChildItemViewHolder(View itemView) {
            super(itemView);
            tvDescription = (TextView)itemView.findViewById(R.id.text_permission_desc);
        }
    }

    /**
     * Parent model for one permission row. The manifest permission name is what isPermission
     * checks, and isInitExpanded, true unless changed, decides whether the row opens expanded.
     */
    private class PermissionTitleItem implements ParentListItem{

        private boolean isInitExpanded = true;
        private List<PermissionDescriptionItem> childItemList;
        private String permissionManifestName;
        private String title;
        private int iconResId;

        /**
         * 권한 허가 여부
         * @return 허가되어 있으면 true
         */
        public boolean isPermission(){
            // An empty or null permission name always counts as not granted, without asking the
            // system.
            if(TextUtils.isEmpty(permissionManifestName)){
                return false;
            }
            return PermissionUtils.checkPermissionGranted(PermissionRequestActivity.this, permissionManifestName);
        }

        public PermissionTitleItem() {
        }

        @Override
        public boolean isInitiallyExpanded() {
            return isInitExpanded;
        }

        @Override
        public List<?> getChildItemList() {
            return childItemList;
        }

        public void setChildItemList(List<PermissionDescriptionItem> childItemList) {
            this.childItemList = childItemList;
        }

        public String getPermissionManifestName() {
            return permissionManifestName;
        }

        public void setPermissionManifestName(String permissionName) {
            this.permissionManifestName = permissionName;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getIconResId() {
            return iconResId;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public boolean isInitExpanded() {
            return isInitExpanded;
        }

        public void setInitExpanded(boolean initExpanded) {
            isInitExpanded = initExpanded;
        }
    }

    private class PermissionDescriptionItem {

        /**
         * Starts as an empty string, so a description that was never set shows as blank text
         * rather than null.
         */
        private String description = "";

        public PermissionDescriptionItem() {

        }

        public PermissionDescriptionItem(String desc) {
            this.description = desc;
        }


        public String getDescription() {
            return description;
        }

        public void setDescription(String desc) {
            this.description = desc;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onResume() {
        // Runs again when the user comes back from a system permission dialog or the settings
        // screen, so any change in grants is picked up here.
        super.onResume();
        // 권한이 모두 있으면 종료
        if(PermissionUtils.checkAllPermissionGranted(PermissionRequestActivity.this, PermissionTkbList.PERMISSION_ALL)){
            // finish() does not return at once, so the adapter refresh below still runs before the
            // activity closes.
            finish();
        }
        if(mAdapter != null){
            // Rebinding every row makes isPermission run again, which updates each allowed or
            // not-allowed label.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter saves its expanded or collapsed state in the bundle; mAdapter is created in
        // onCreate, so it exists by this point.
        mAdapter.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate has rebuilt the adapter, so the saved expanded rows are applied to
        // the new list.
        mAdapter.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * 권한요청하기
     */
    private void requestPermission() {
        // When every permission is already granted the request is skipped, because onResume
        // finishes this screen in that case.
        if(PermissionUtils.checkAllPermissionGranted(PermissionRequestActivity.this, PermissionTkbList.PERMISSION_ALL)) {        /// 권한이 모두 갖춰져있으면, 뷰가 Finish되므로...
            return;
        }
        // The listener is set before the request is sent, so it is in place for the result
        // callback.
        mPermissionUtils.setPermissionListener(new PermissionListener(){
            @Override
            public void requestPermissionResult(LinkedList<String> grantedArray, LinkedList<String> deniedArray){
                boolean isGranted = PermissionUtils.checkPermissionGranted(PermissionRequestActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        });
        // Asks for the whole PERMISSION_ALL set. The screen then refreshes or closes through
        // onResume once the user comes back.
        mPermissionUtils.requestPermissions(PermissionTkbList.PERMISSION_ALL);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed() {
        // 필수권한 동의요청에서는 뒤로가기 방지
    }
}
