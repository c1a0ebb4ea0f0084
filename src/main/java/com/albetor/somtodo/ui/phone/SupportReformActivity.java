/*
 * Builds the support screen, a list of FAQ categories loaded through FaqCategoryUtils. Two header
 * rows, a banner and an FAQ label, sit above the list, and two footer rows, a QnA label and a QnA
 * entry, sit below it. Tapping a category starts SupportWebActivity with that category packed into
 * the intent. Tapping the QnA entry, or every twentieth press on the banner, opens a dialog that
 * turns a chosen category into a support mail. The dialog reads the activity's own list, mItems,
 * while the rows come from the adapter's separately loaded list.
 */
package com.albetor.somtodo.ui.phone;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.albetor.somtodo.R;
import com.albetor.somtodo.api.item.FaqCategoryItem;
import com.albetor.somtodo.ui.widget.SomAlertDialog;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.FaqCategoryUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.Utils;
import com.albetor.somtodo.util.download.AttachUtils;
import com.albetor.ui.BasePreferenceActivity;
import com.albetor.util.FontHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Faq + QnA 지원 페이지
 */
public class SupportReformActivity extends BasePreferenceActivity {

    private ListView mListView;
    private FaqItemAdapter mAdapter;

    /**
     * Categories for the QnA mail dialog; the dialog's which index points into this list, not into
     * the adapter's.
     */
    private ArrayList<FaqCategoryItem> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        EdgeToEdgeUtil.applyEdgeToEdgePadding2(this);
        EdgeToEdgeUtil.applyStatusBarColorForEdgeToEdge(this);
        EdgeToEdgeUtil.setDarkSystemBarIcon(this, true);


        mListView = findViewById(android.R.id.list);

        // Loaded before the header exists, since a press on the banner can open the dialog that
        // sizes its labels from this list.
        mItems = FaqCategoryUtils.loadCategoryItemList(this);

        setTitle(getString(R.string.cscenter));
        showTitle();
        showback().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Headers and footers are added before initListView calls setAdapter; ListView on older
        // platform releases does not accept header views after an adapter is set.
        initHeader();
        initFooter();

        initListView();
    }

    private void initListView() {
        mAdapter = new FaqItemAdapter();
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The wrapping header/footer adapter reports a negative id for header and footer
                // rows. For other rows it reports the FaqItemAdapter id, which getItemId makes
                // equal to the row's index in the FAQ list, so the id doubles as that index.
                int index = (int) id;

                if (index >= 0 && index < mAdapter.getCount()) {
                    FaqCategoryItem faqItem = (FaqCategoryItem) mAdapter.getItem(index);
                    moveWebHelp(faqItem);
                }


                /**
                 * Qna 부분 클릭 ( header를 포함한 전체 리스트에 맞춰서..)
                 */
                if (position == (mListView.getHeaderViewsCount() + mAdapter.getCount() + 1) && id < 0) {
                    // This branch is reached only for the last footer row. With two headers and
                    // five categories, rows 2 to 6 are categories, 7 is the QnA label and 8 = 2 +
                    // 5 + 1 is the QnA entry. Opened with false, the dialog can be cancelled.
                    showQnaCategorySelectDialog(false);
                }

            }

        });
    }

    private void initHeader() {
        final LayoutInflater li = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout headerContainer = (LinearLayout) li.inflate(
                R.layout.item_support_qna_header, null);

        /**
         * [ 상단 부분 ] 20번 누를 때마다 QnA 카테고리 선택 창 열기
         */
        View.OnTouchListener imageTouch = new View.OnTouchListener() {

            // Counts presses for the listener's lifetime and is never reset, so the dialog opens
            // on the 20th, 40th and later presses; it starts from zero when the activity is
            // recreated.
            private int clickCount = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                String tag = "headerContainer";

                SomLog.d(tag, "Actioin : " + event.getAction());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        SomLog.d(tag + "_Touch", "MotionEvent.ACTION_DOWN , Count : " + clickCount);
                        clickCount++;

                        if (clickCount % 20 == 0) {
                            // Passing true makes the dialog non-cancelable and builds the mail
                            // body with the token variant.
                            showQnaCategorySelectDialog(true);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_SCROLL:
                    case MotionEvent.ACTION_CANCEL:
                        break;
                }

                // Returning false leaves the event unconsumed; only ACTION_DOWN is counted, so the
                // rest of the gesture is not needed here.
                return false;
            }
        };

        int childCount = headerContainer.getChildCount();
        headerContainer.setOnTouchListener(imageTouch);

        FontHelper fontHelper = null;
        TextView textView = null;
        View view = null;

        // Only direct TextView children get the app font; text nested inside child layouts keeps
        // its default.
        for (int i = 0; i < childCount; i++) {
            view = headerContainer.getChildAt(i);

            if (view instanceof TextView) {
                textView = (TextView) view;
                fontHelper = FontHelper.getInstance(SupportReformActivity.this);
                fontHelper.setFont(textView);
            }
        }

        /**
         * [ FAQ ] 주제 선택부분 ( category 형태.. preference_category )
         */
        TextView categoryView = (TextView) li.inflate(R.layout.preference_category, null);
        categoryView.setText(getString(R.string.preference_category_type));
        fontHelper = FontHelper.getInstance(SupportReformActivity.this);
        fontHelper.setFont(categoryView);

        if (mListView != null) {
            mListView.addHeaderView(headerContainer);
            // The FAQ label becomes the second header, so getHeaderViewsCount is 2 when the click
            // handler runs.
            mListView.addHeaderView(categoryView);
        }


    }

    private void initFooter() {

        final LayoutInflater li = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        /**
         * QnA ]
         */
        TextView categoryView = (TextView) li.inflate(R.layout.preference_category, null);
        categoryView.setText(getString(R.string.qna));
        FontHelper.getInstance(SupportReformActivity.this).setFont(categoryView);

        View qna_view = li.inflate(R.layout.preference_som_horizontal, null);

        TextView title = (TextView) qna_view.findViewById(android.R.id.title);
        title.setText(getString(R.string.qna));
        FontHelper.getInstance(SupportReformActivity.this).setFont(title);

        ImageView new_icon = (ImageView) qna_view.findViewById(R.id.new_icon);
        // The shared row layout carries a new-item badge, hidden here.
        new_icon.setVisibility(View.GONE);

        if (mListView != null) {
            mListView.addFooterView(categoryView);
            // The QnA entry must stay the last footer, with exactly one footer before it; the
            // click handler finds it as headers + categories + 1.
            mListView.addFooterView(qna_view);
        }

    }


    /**
     * Detail 부분 보여주는 페이지 ( FAQ )
     *
     * @param faqItem
     */
    private void moveWebHelp(FaqCategoryItem faqItem) {
        getLockHelper().setLockEnabled(false);
        Intent intent = new Intent(SupportReformActivity.this, SupportWebActivity.class);
        // The whole category travels in the intent; SupportWebActivity reads it back with
        // getFaqCategoryData.
        FaqCategoryUtils.setFaqCategoryData(intent, faqItem);

        startActivity(intent);
    }

    /**
     * FAQ 목록 Adapter
     */
    private class FaqItemAdapter extends BaseAdapter {

        private ArrayList<FaqCategoryItem> items;

        public FaqItemAdapter() {
            items = FaqCategoryUtils.loadCategoryItemList(SupportReformActivity.this);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public FaqCategoryItem getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is returned as the id, which the click listener casts back to an index.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            final LayoutInflater li = (LayoutInflater) SupportReformActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call; convertView is never reused.
            View view = li.inflate(R.layout.preference_som_horizontal, null);

            TextView btnHelp = (TextView) view.findViewById(android.R.id.title);
            FontHelper fontHelper = FontHelper.getInstance(SupportReformActivity.this);
            fontHelper.setFont(btnHelp);
            btnHelp.setText(getItem(position).getTitleForLocal());
            btnHelp.setVisibility(View.VISIBLE);

            /**
             * 아이콘 추가
             */
            ImageView itemIcon = (ImageView) view.findViewById(R.id.item_icon);
            itemIcon.setVisibility(View.VISIBLE);


            // A cached icon file named by the item key under FAQ_ICON_PATH is used if present;
            // otherwise Picasso fetches the item's icon URL.
            File iconFile = new File(AttachUtils.FAQ_ICON_PATH, getItem(position).getItemKey());
            if (iconFile.exists()) {
                Picasso.get().load(iconFile).into(itemIcon);
            } else {
                Picasso.get().load(getItem(position).getIconUrl()).into(itemIcon);
            }


            ImageView new_icon = (ImageView) view.findViewById(R.id.new_icon);
            new_icon.setVisibility(View.GONE);

            return view;
        }
    }


    private void showQnaCategorySelectDialog(final boolean includeToken) {

        // Labels are built in mItems order, so the dialog's which equals the mItems index.
        final String[] items = new String[mItems.size()];
        String mailPrefixFormat = getString(R.string.preference_send_mail_prefix);

        for (int i = 0; i < mItems.size(); i++) {
            items[i] = String.format(mailPrefixFormat, mItems.get(i).getTitleForLocal());
        }


        new SomAlertDialog(this)
                .setTitle(getString(R.string.qna))
                .setCancelable(!includeToken)
                .setItems(items,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // These defaults apply when which falls outside mItems: an empty
                                // address suffix and the generic qna_mail subject.
                                String suffix = "";

                                String mailSubject = getString(R.string.qna_mail);

                                try {
                                    suffix = mItems.get(which).getSuffix();
                                    // For a category titled T, the subject becomes "[T] <app name>
                                    // <qna>".
                                    mailSubject =
                                            "[" + mItems.get(which).getTitleForLocal() + "] " + getString(R.string.app_name) + " " + getString(R.string.qna);

                                } catch (IndexOutOfBoundsException ex) {
                                }

                                getLockHelper().setLockEnabled(false);

                                // Premium members get a different address format string; the
                                // category suffix is filled into it with String.format.
                                String directoryEmail = Utils.isPremiumMember(getApplicationContext()) ? getString(R.string.support_email_address_reform_premium) : getString(R.string.support_email_address_reform);
                                String str = String.format(directoryEmail, suffix);

                                // Only the banner path, through includeToken, asks for the body
                                // variant built with true.
                                String mailBodyText = includeToken ? Utils.makeQnaReformText(SupportReformActivity.this, true) : Utils.makeQnaReformText(SupportReformActivity.this);

                                // Subject and body go into the mailto URI itself, each passed
                                // through Uri.encode so spaces and line breaks survive.
                                Uri uri = Uri.parse("mailto:" + Uri.encode(str) + "?subject=" + Uri.encode(mailSubject) + "&body=" + Uri.encode(mailBodyText));

                                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                                emailIntent.setData(uri);

                                // When no app handles mailto, nothing is started, but the dialog
                                // is still dismissed below.
                                if (emailIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(Intent.createChooser(emailIntent, "Send email"));
                                }

                                dialog.dismiss();

                            }
                        }
                )
                .setNegativeButton(getString(R.string.negative), null)
                .show();

    }
}
