package com.albetor.somtodo.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ad.BannerAdUnitType;
import com.albetor.somtodo.ad.BannerAdUtil;
import com.albetor.somtodo.api.AlbeTorUrls;
import com.albetor.somtodo.database.SomTodo;
import com.albetor.somtodo.database.SomTodo.Folders;
import com.albetor.somtodo.database.SomTodo.Todos;
import com.albetor.somtodo.ui.phone.PremiumActivity;
import com.albetor.somtodo.ui.phone.SearchActivity;
import com.albetor.somtodo.ui.phone.SettingActivity2;
import com.albetor.somtodo.ui.phone.TodoListActivity;
import com.albetor.somtodo.ui.widget.TodoListAdapter;
import com.albetor.somtodo.util.EdgeToEdgeUtil;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.LoginUtils;
import com.albetor.somtodo.util.PrefUtils;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.SomToast;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.somtodo.util.download.AttachUtils;
import com.albetor.ui.BaseActionBarActivity;
import com.albetor.ui.WebActivity;
import com.albetor.util.AdUtils;
import com.albetor.util.BottomBar;
import com.albetor.util.FontHelper;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.io.File;
import java.util.Random;

import prirofen.widget.OnOrderChangedListener;
import prirofen.widget.SortableListView;

public class TodoListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "TodoListFragment";

	/**
	 * Data URI of the activity intent; its second path segment is the folder id, and it is the URI
	 * the loader queries.
	 */
	private Uri mUri;
	/**
	 * The same intent data, read again in onActivityCreated; the empty view uses it as the target
	 * of its insert intent.
	 */
	private Uri mIntentUri;
	/**
	 * 0 selects the root, which gets the new-folder and settings buttons and the file banner; any
	 * other id gets the share button.
	 */
	private long mFolderId;

	private View mRootView;
	private View mContentView;
	private TodoListAdapter mAdapter;
	private LinearLayout mAdView;

	private PtrFrameLayout mPtrFrameLayout;
	/**
	 * Read once from the login state in onCreate; the pull frame is enabled only when this is true
	 * and edit mode is off.
	 */
	private boolean isPullToRefreshEnable = false;
	private long mStartLoadingTime = -1;

	private View mDoneTasksClearButton;
	private TextView mDoneLabel;
	private int mDoneTodoCount;
	private BannerAdUtil mBannerAdUtil;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The second path segment must parse as a long, or onCreate throws; for example, segments
		// [x, 5] give folder 5.
		mUri = getActivity().getIntent().getData();
		mFolderId = Long.parseLong(mUri.getPathSegments().get(1));
		setHasOptionsMenu(true);

		// setupTitle branches on mFolderId, so it has to run after the id is parsed.
		setupTitle();
		
		// Both listeners registered here are unregistered in onDestroy.
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mSharedPref.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		
		mKakaoSharedPref = getActivity().getSharedPreferences("com.albetor.somtodo.kakao_preferences", Context.MODE_PRIVATE);
        mKakaoSharedPref.registerOnSharedPreferenceChangeListener(mKakaoOnSharedPreferenceChangeListener);
        
        // Logged-out users get no pull-to-refresh.
        isPullToRefreshEnable = LoginUtils.isLogin(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private BottomBar mBottomBar;

	/**
	 * A change to "login" rebuilds the options menu; a change to "premium_end_date" updates the
	 * clear-done button, which exists only after onCreateView has run.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("login".equals(key)) {
				getActivity().supportInvalidateOptionsMenu();
			} else if ("premium_end_date".equals(key)) {
				setDoneTasksClearButton();
			}
		}
	};
	
	/**
	 * Listens to a second, private preference file and rebuilds the options menu only when its
	 * "connected_kakao_account" key changes.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mKakaoOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key.equals("connected_kakao_account")) {
				getActivity().supportInvalidateOptionsMenu();
			}
		}
	};

	private SharedPreferences mSharedPref;
	private SharedPreferences mKakaoSharedPref;
	private ImageView mSettingNew;

	/**
	 * Premium members get an emptied, hidden ad container; everyone else gets a BannerAdUtil bound
	 * to this fragment's lifecycle. Needs mRootView, so it is called from onCreateView after
	 * inflation.
	 */
	public void setBottomAd() {
		mAdView = (LinearLayout) mRootView.findViewById(R.id.layout_label_ad);

		if (mAdView == null) {
			SomLog.w(TAG, "setBottomAd >> mAdView is null.");
			return;
		}

		if (Utils.isPremiumMember(getActivity())) {
			mAdView.removeAllViews();
			mAdView.setVisibility(View.GONE);
		} else {
			mBannerAdUtil = new BannerAdUtil(getLifecycle(), mAdView, BannerAdUnitType.MAIN_LIST, requireActivity());
			mBannerAdUtil.setBottomAd();
		}
	}

	/**
	 * Adds a file-based banner to the root list only. Each ad file is described by preferences
	 * keyed by its file name plus a suffix: for "a.png" these are "a.png_id", "a.png_target",
	 * "a.png_bg" and "a.png_x". Throws if anything fails; onViewCreated catches it.
	 */
	private void setAd() throws Exception {
		if (mFolderId != 0)
			return;

		final File[] fileList = AttachUtils
				.getFileList(AttachUtils.AD_FILE_PATH_M);
		
		if (fileList == null || fileList.length == 0) {
			SomLog.d("ads", "fileList == null || fileList.length == 0");
			return;
		}

		Random r = new Random();
		
		// One ad file is picked at random each time the view is created. adPos is also the index
		// reported to analytics.
		final int adPos = r.nextInt(fileList.length);

		String id = PrefUtils.getString(getActivity(), fileList[adPos].getName() + "_id");

		SomLog.i("id " + id);

		// The close button stores "1" under the ad's id, so an ad closed once is not shown again.
		if ("1".equals(PrefUtils.getString(getActivity(), id))) {

			SomLog.i(id + " already close");

			return;

		}

		// ads analytics
		GaEventUtils.sendADEvent(getActivity(), adPos, "M", "PV");

		// Uses getView(), so this must run after the view exists, which is why it is called from
		// onViewCreated.
		RelativeLayout con = (RelativeLayout) getView().findViewById(
				R.id.ad_con);

		RelativeLayout adView = new RelativeLayout(getActivity());
		adView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String target = PrefUtils.getString(getActivity(),
						fileList[adPos].getName() + "_target");

				SomLog.d("ads", "target " + target);

				// ads analytics
				GaEventUtils.sendADEvent(getActivity(), adPos, "M", "CLICK");

				AdUtils.onClick(getActivity(), target);

			}
		});

		ImageView iv = new ImageView(getActivity());

		String color = PrefUtils.getString(getActivity(), fileList[adPos].getName()
				+ "_bg");

		// A stored colour without a leading '#' is prefixed with one; if parsing still fails the
		// strip falls back to white.
		if (!color.startsWith("#")) {
			color = "#" + color;
		}

		SomLog.d("ads", "color " + color);

		try {

		iv.setBackgroundColor(Color.parseColor(color));

		} catch (Exception e) {
			iv.setBackgroundColor(Color.parseColor("#ffffff"));
		}

		ImageView bannerView = new ImageView(getActivity());

		Bitmap bitmap = BitmapFactory.decodeFile(fileList[adPos]
				.getAbsolutePath());

		SomLog.d("ads", "getAbsolutePath "
				+ fileList[adPos].getAbsolutePath());

		// Nothing has been added to the container yet, so a file that does not decode leaves the
		// screen without an ad.
		if (bitmap == null) {
			SomLog.d("ads", "bitmap == null");

			return;
		}

		// Height of the coloured strip behind the banner. At 240 dpi or less a 300x100 image is
		// scaled to 225x75 and the strip is 60; at 480 dpi or more it becomes 399x133 and the
		// strip is 107; between those it stays 300x100 and the strip is 80.
		int height = bitmap.getHeight() - 20;

		int dpi = Utils.getDpi(getActivity());

		if (dpi <= 240) {
			int w = (int) (bitmap.getWidth() / 1.33);
			int h = (int) (bitmap.getHeight() / 1.33);

			height = h - 15;

			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);

		} else if (dpi >= 480) {
			int w = (int) (bitmap.getWidth() * 1.33);
			int h = (int) (bitmap.getHeight() * 1.33);

			height = h - 26;

			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
		}

		bannerView.setImageBitmap(bitmap);

		RelativeLayout.LayoutParams bgLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				height);
		bgLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		adView.addView(iv, bgLP);

		RelativeLayout.LayoutParams bannerLP = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		bannerLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bannerLP.addRule(RelativeLayout.CENTER_HORIZONTAL);

		adView.addView(bannerView, bannerLP);

		con.addView(adView);

		// The container takes the full bitmap height, while the coloured strip behind it is
		// shorter.
		con.getLayoutParams().height = bitmap.getHeight();

		final ImageView x = new ImageView(getActivity());

		String xStr = PrefUtils.getString(getActivity(), fileList[adPos].getName()
				+ "_x");

		// "1" selects the black close icon; any other value selects the white one.
		if (xStr.equals("1")) {
			x.setImageResource(R.drawable.x_banner_black);
		} else {
			x.setImageResource(R.drawable.x_banner_white);
		}

		x.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				con.setVisibility(View.GONE);

				String id = PrefUtils.getString(getActivity(),
						fileList[adPos].getName() + "_id");
				PrefUtils.setString(getActivity(), id, "1");

			}
		});

		// Measuring first gives the icon's own height. The bottom padding then makes the view
		// height - 2 tall, so once it is aligned to the bottom-right the icon sits 2 px inside the
		// top-right corner of the strip.
		x.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		x.setPadding(0, 0, 2, height - x.getMeasuredHeight() - 2);

		RelativeLayout.LayoutParams xLP = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		xLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		xLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		con.addView(x, xLP);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_todo_list, container,
				false);

		FontHelper.getInstance(getActivity()).setFont(
				(TextView) mRootView.findViewById(R.id.empty_text));
		mContentView = mRootView.findViewById(android.R.id.content);
		// initToolbar creates mBottomBar, so it has to run before initEditbar adds items to it.
		initToolbar();
		initEditbar();

		setBottomAd();

		mAdapter = new TodoListAdapter(getActivity());
		setListAdapter(mAdapter);
		
		// Tapping the empty view starts an insert, and the activity receives the result under
		// REQUEST_INSERT_TODO.
		mRootView.findViewById(android.R.id.empty).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SomLog.d("click");
				
				Intent intent = new Intent(Intent.ACTION_INSERT, mIntentUri);
				getActivity().startActivityForResult(intent, TodoListActivity.REQUEST_INSERT_TODO);
			}
		});

		// sortableListView is the same view as the ListFragment's list (android.R.id.list).
		sortableListView = (SortableListView) mRootView.findViewById(android.R.id.list);

		mPtrFrameLayout = (PtrFrameLayout) mRootView
				.findViewById(R.id.ptr_frame_layout);
		
		EdgeToEdgeUtil.applyEdgeToEdgePaddingForPtr(mPtrFrameLayout);

		final MaterialHeader header = new MaterialHeader(getActivity());
		int[] colors = getResources().getIntArray(R.array.google_colors);
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setPadding(0, PtrLocalDisplay.dp2px(15), 0,
				PtrLocalDisplay.dp2px(10));
		header.setPtrFrameLayout(mPtrFrameLayout);

		// The refresh header stays up for at least 1000 ms and takes 1500 ms to close.
		mPtrFrameLayout.setLoadingMinTime(1000);
		mPtrFrameLayout.setDurationToCloseHeader(1500);
		mPtrFrameLayout.setHeaderView(header);
		mPtrFrameLayout.addPtrUIHandler(header);

		boolean enable = !isEditMode() && isPullToRefreshEnable;

		mPtrFrameLayout.setEnabled(enable);
		
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(final PtrFrameLayout frame) {
				frame.postDelayed(new Runnable() {

					@Override
					public void run() {
						if(getActivity() instanceof TodoListActivity) {
							TodoListActivity activity = (TodoListActivity) getActivity();
							
							GaEventUtils.sendEvent(activity, "Phone", "Sync", "Sync_Action");
							activity.refresh();
						}
						
						frame.refreshComplete();
					}
				}, 0);

				mStartLoadingTime = System.currentTimeMillis();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame,
					View content, View header) {
				// Pull-down is checked against the sortable list, not the content view the frame
				// passes in, so it is allowed only when that list is at its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame,
						sortableListView, header);
			}
		});
		
		// Adds a blank, non-selectable footer at least 50dp tall at the end of the list.
		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setMinimumHeight(Utils.dpToPx(getActivity(), 50));
		sortableListView.addFooterView(linearLayout, null, false);


		View sectionView = inflater.inflate(R.layout.section_item,
				sortableListView, false);
		
		sortableListView.setPinnedHeaderView(sectionView);

		// The adapter is also the scroll listener, which it uses together with the pinned section
		// header.
		sortableListView.setOnScrollListener(mAdapter);

		sortableListView
				.setOnOrderChangedListener(new OnOrderChangedListener() {

					@Override
					public void onOrderChanged(int from, int to) {
						Cursor c = (Cursor) getListView().getItemAtPosition(
								from);
						if (c.getInt(1) == 0) {
							// move folder
							int folder_from = ((Cursor) getListView()
									.getItemAtPosition(from)).getInt(4);
							int folder_to = ((Cursor) getListView()
									.getItemAtPosition(to)).getInt(4);
							SomTodo.Folders.moveItem(getActivity()
									.getContentResolver(), folder_from,
									folder_to);
						} else {
							// move todo
							int from_order = ((Cursor) getListView()
									.getItemAtPosition(from)).getInt(8);
							int to_order = ((Cursor) getListView()
									.getItemAtPosition(to)).getInt(8);
							boolean is_done = ((Cursor) getListView()
									.getItemAtPosition(to)).getInt(4) != 0 ? true
									: false;
							// The folder id (column 2) and the done flag are read from the row at
							// the target position, which is in the dragged row's folder and group.
							long folderId = ((Cursor) getListView()
									.getItemAtPosition(to)).getLong(2);
							SomTodo.Todos.moveItem(getActivity()
									.getContentResolver(), folderId,
									from_order, to_order, is_done);
						}
					}
				});

		sortableListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Returns false, so the long press is not consumed after edit mode is
						// turned on.
						setEditMode(true);

						return false;
					}
				});

		mDoneTasksClearButton = mRootView
				.findViewById(R.id.done_tasks_clear_button);

		// Assumes the button is a LinearLayout whose first child is the label TextView.
		LinearLayout doneTasksClearLayout = (LinearLayout) mDoneTasksClearButton;

		mDoneLabel = (TextView) doneTasksClearLayout.getChildAt(0);

		FontHelper.getInstance(getActivity()).setFont(mDoneLabel);

		mDoneTasksClearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Non-premium users are sent to the premium screen instead of getting the clear
				// dialog.
				if (!Utils.isPremiumMember(getActivity())) {
					GaEventUtils.sendEvent(getActivity(), "Phone", "Premium", "TodoList_Page");
                    Intent intent = new Intent(getActivity(), PremiumActivity.class);
                    intent.putExtra("from", "TodoList_Page");
                    startActivity(intent);
					
				} else {
					showDoneTasksClearDialog();
				}

			}
		});

		// mEditMode starts false, so the button starts hidden.
		setDoneTasksClearButton();

		return mRootView;
	}

	private void setDoneTasksClearButton() {
		if (mEditMode != true || mDoneTodoCount == 0) {
			mDoneTasksClearButton.setVisibility(View.GONE);
		} else {
			mDoneTasksClearButton.setVisibility(View.VISIBLE);

			if (!Utils.isPremiumMember(getActivity())) {

				// need premium
				
				mDoneLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.premium, 0);
				mDoneLabel.setCompoundDrawablePadding(5);
			} else {
				//no need premium
				mDoneLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

		}
	}

	private void initEditbar() {

		mBottomBar.addEditbarItem(R.string.bottom_move_folder,
				"thm_toolbar_move_folder_n",
				ThemeUtils
						.getColor(getActivity(), "thm_toolbar_title_text"),
				new OnClickListener() {
					@Override
					public void onClick(View v) {

						// moveCheckedItems builds an IN list from the checked ids, so it is only
						// called when at least one item is checked.
						if (mAdapter.getCheckedItemCount() == 0) {
							SomToast.show(getActivity(),
									R.string.move_folder_not_select_toast_text,
									Toast.LENGTH_SHORT);

						} else {
							moveCheckedItems();
						}

					}
				});

		mBottomBar.addEditbarItem(R.string.bottom_delete, "thm_toolbar_delete_n",
				ThemeUtils
						.getColor(getActivity(), "thm_toolbar_title_text"),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAdapter.getCheckedItemCount() == 0) {
							SomToast.show(getActivity(),
									R.string.delete_not_select_toast,
									Toast.LENGTH_SHORT);
						} else {
							long[] ids = mAdapter.getCheckedItemIds();

							// Utils.deleteTodos gets a dialog callback; checks are cleared only
							// when the positive button is pressed.
							Utils.deleteTodos(getActivity(), mFolderId, ids,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (DialogInterface.BUTTON_POSITIVE == which) {
												
												GaEventUtils.sendEvent(getActivity(), "Phone", "Todo", "Todo_Delete");

												mAdapter.clearCheckedItem();
											}
										}
									});
						}
					}
				});

		mBottomBar.addEditbarItem(R.string.bottom_help, "thm_toolbar_help_n",
				ThemeUtils
						.getColor(getActivity(), "thm_toolbar_title_text"),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opening help also marks the tutorial guide popup as closed.
						PrefUtils.putClosedTutorialGuidePopup(getActivity(), true);

						Intent i = new Intent(getActivity(), WebActivity.class);
						i.putExtra(
								"url",
								AlbeTorUrls.makeAlbeTorWebUrl(
										AlbeTorUrls.TUTORIAL, getActivity()));
						i.putExtra("title", getString(R.string.help));
						startActivity(i);
					}
				});
	}

	public BottomBar getBottomBar() {
		return mBottomBar;
	}

	public void initToolbar() {
		// Every toolbar and edit-bar item in this fragment is added to this bar, so it has to
		// exist before initEditbar and before any setEditMode call.
		mBottomBar = new BottomBar(getActivity(), mRootView,
				ThemeUtils.getDrawbleRepeatXY(getActivity(),
						"thm_toolbar_bg"));

        // new folder button only in the root folder
		if (mFolderId == 0) {
			mBottomBar.addToolbarItem(R.string.bottom_newfolder,
					"thm_toolbar_newfolder_n",
					ThemeUtils
							.getColor(getActivity(), "thm_toolbar_title_text"),
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(Intent.ACTION_INSERT,
									Folders.CONTENT_URI));
						}
					});
		}

		mBottomBar.addToolbarItem(R.string.bottom_edit, "thm_toolbar_edit_n",
				ThemeUtils
						.getColor(getActivity(), "thm_toolbar_title_text"),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setEditMode(true);
					}
				});

		if (mFolderId != 0) {
			// Sharing is offered only inside a folder, never at the root.
			mBottomBar.addToolbarItem(R.string.bottom_share,
					"thm_toolbar_share_n",
					ThemeUtils
							.getColor(getActivity(), "thm_toolbar_title_text"),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							shareTodoList();
						}

						private void shareTodoList() {
							String text = Utils.getShareTodoList(getActivity(),
									mFolderTitle, mFolderId);

							SomLog.i(text);

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// Shared text is cut to 85000 characters; a 90000-character list is
							// sent as its first 85000.
							if (text.length() >= 85000) {
								text = text.substring(0, 85000);
							}

							intent.putExtra(Intent.EXTRA_TEXT, text);
							startActivity(Intent.createChooser(intent,
									getString(R.string.bottom_share)));
						}
					});
		}
		mBottomBar.addToolbarItem(R.string.bottom_search,
				"thm_toolbar_search_n",
				ThemeUtils
						.getColor(getActivity(), "thm_toolbar_title_text"),
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								SearchActivity.class).putExtra("folder_id",
								mFolderId);

						startActivity(intent);
					}
				});


        if (!Utils.isPremiumMember(getActivity())) {
            // addToolbarItem returns the item view, and the "new" badge is looked up inside it.
            // The badge shows until the premium button has been pressed once and "bottom_premium"
            // is stored.
            ImageView premiumNew = (ImageView) mBottomBar.addToolbarItem(
                    R.string.bottom_premium, "thm_toolbar_premium_n", ThemeUtils
                            .getColor(getActivity(), "thm_toolbar_title_text"),
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            GaEventUtils.sendEvent(getActivity(), "Phone", "Todo", "Toolbar_Premium");

                            Intent intent = new Intent(getActivity(), SettingActivity2.class);
                            intent.putExtra("move_premium", true);
                            getActivity().startActivityForResult(intent, TodoListActivity.REQUEST_PREMIUM_SETTING);

                            PrefUtils.setBoolean(getActivity(), "bottom_premium", true);
                        }
                    }).findViewById(R.id.newicon);

            if (PrefUtils.getBoolean(getActivity(), "bottom_premium")) {

                premiumNew.setVisibility(View.GONE);

            } else {
                premiumNew.setVisibility(View.VISIBLE);
            }
        }
		
		// The settings button exists only at the root, so mSettingNew stays null inside folders.
		if(mFolderId == 0) {
			mSettingNew = (ImageView) mBottomBar.addToolbarItem(R.string.bottom_setting,
					"thm_toolbar_setting_n",
					ThemeUtils
							.getColor(getActivity(), "thm_toolbar_title_text"),
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							
							GaEventUtils.sendEvent(getActivity(), "Phone", "Button", "Setting");
							Intent intent = new Intent(getActivity(),
									SettingActivity2.class);
							getActivity().startActivityForResult(intent, TodoListActivity.REQUEST_SETTING);
						}
					}).findViewById(R.id.newicon);

			// The settings badge shows when there is an unread notice or when Utils.isUpdate
			// reports true.
			if (Utils.hasUnreadNotice(getActivity()) || Utils.isUpdate(getActivity())) {

				mSettingNew.setVisibility(View.VISIBLE);

			} else {
				mSettingNew.setVisibility(View.GONE);
			}
		}
		
		
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Any exception from the ad setup is only logged, so a bad ad file cannot stop the list
		// from showing.
		try {
			setAd();
		} catch (Exception e) {
			e.printStackTrace();

			SomLog.e("setAd " + e.getMessage());

		}

	}

	private void showDoneTasksClearDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.done_tasks_clear_dialog_message);

		builder.setPositiveButton(R.string.delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clearDoneTasks();
					}
				});

		builder.setNegativeButton(R.string.negative, null);

		builder.show();
	}

	private void clearDoneTasks() {

		GaEventUtils.sendEvent(getActivity(), "Phone", "Todo", "Todo_Delete_All");
		
		ContentResolver contentResolver = getActivity()
				.getContentResolver();

		Uri uri = Todos.getContentUri(mFolderId);

		ContentValues values = new ContentValues();
		values.put("status", "D");

		long rev_time = System.currentTimeMillis() / 1000L;

		values.put("rev_time", rev_time);

		contentResolver.update(uri, values, "folder_id = ? AND is_done = 1", new String[] {String.valueOf(mFolderId)});
	}

	/**
	 * Turns the checked ids into a selection such as "_id IN (3,7,9)". It then splits them with
	 * two queries into not-done and done ids, which Utils.moveTodosToFolder receives separately.
	 */
	private void moveCheckedItems() {
		long[] ids = mAdapter.getCheckedItemIds();
		StringBuilder sb = new StringBuilder("_id");
		int count = ids.length;
		sb.append(" IN (");
		for (int i = 0; i < count; i++) {
			sb.append(ids[i]);
			if (i < count - 1)
				sb.append(",");
		}
		sb.append(")");

		final String selection = sb.toString();
		final String[] projection = { "_id" };

		long[] undone_ids;
		long[] done_ids;
		Cursor cursor;

		cursor = getActivity().getContentResolver().query(
				Todos.getContentUri(mFolderId), projection,
				selection + " AND is_done = 0", null, null);
		undone_ids = new long[cursor.getCount()];
		try {
			if (cursor.moveToFirst()) {
				do {
					// Each array is sized to its cursor's count, so the cursor position serves as
					// the array index.
					undone_ids[cursor.getPosition()] = cursor.getLong(0);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		cursor = getActivity().getContentResolver().query(
				Todos.getContentUri(mFolderId), projection,
				selection + " AND is_done = 1", null, null);
		done_ids = new long[cursor.getCount()];
		try {
			if (cursor.moveToFirst()) {
				do {
					done_ids[cursor.getPosition()] = cursor.getLong(0);
				} while (cursor.moveToNext());
			}
		} finally {
			cursor.close();
		}

		Utils.moveTodosToFolder(getActivity(), mFolderId, undone_ids, done_ids, 
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (DialogInterface.BUTTON_POSITIVE == which) {
									// Checks are cleared only after the move dialog is confirmed
									// with the positive button.
									mAdapter.clearCheckedItem();
								}
							}
						});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mIntentUri = getActivity().getIntent().getData();
		
		// Runs after onCreateView, so the adapter and bottom bar already exist. setEditMode(false)
		// does nothing here because the field starts false; restored checked ids also put the
		// bottom bar into its edit state.
		if (savedInstanceState != null) {
			setEditMode(savedInstanceState.getBoolean("edit_mode", false));
			for (long id : savedInstanceState.getLongArray("checked_ids")) {
				mAdapter.setItemChecked(id, true);
			}
			
			if (mAdapter.getCheckedItemCount() > 0) {
				mBottomBar.setEditMode(true);
			}
		}

		// The content stays hidden until onLoadFinished delivers the first cursor.
		mContentView.setVisibility(View.INVISIBLE);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mSharedPref.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
		mKakaoSharedPref.unregisterOnSharedPreferenceChangeListener(mKakaoOnSharedPreferenceChangeListener);
	}
	
	private boolean mEditMode;
	private String mFolderTitle;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean("edit_mode", mEditMode);
		// Saved together with edit mode so that onActivityCreated can put the checks back.
		outState.putLongArray("checked_ids", mAdapter.getCheckedItemIds());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.list_edit, menu);

		final MenuItem doneItem = menu.findItem(R.id.menu_done);
		doneItem.setTitle(getResources().getString(R.string.done));

		// The Done item shows only in edit mode; setEditMode calls supportInvalidateOptionsMenu so
		// this method runs again.
		if (!mEditMode) {
			doneItem.setVisible(false);
		} else {
			doneItem.setVisible(true);

			// text action view that forwards clicks to the menu item
			TextView doneView = (TextView) ((LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.action_menu_text_item_layout, null);
			doneView.setText(doneItem.getTitle());
			FontHelper.getInstance(getActivity().getApplicationContext()).setFont(doneView);
			doneView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onOptionsItemSelected(doneItem);
				}
			});
			doneView.setFocusableInTouchMode(false);
			doneView.setFocusable(false);
			MenuItemCompat.setActionView(doneItem, doneView);
		}
	}

	/**
	 * The root shows the logo with the title "HOME". A folder's title is read from its Folders
	 * row, which this code expects to exist.
	 */
	private void setupTitle() {
		if (mFolderId == 0) {
			((BaseActionBarActivity) getActivity()).showLogo();
			mFolderTitle = "HOME";
		} else {

			((BaseActionBarActivity) getActivity()).showTitle();

			final String[] projection = { "title" };
			final Uri uri = ContentUris.withAppendedId(Folders.CONTENT_URI,
					mFolderId);
			final Cursor cursor = getActivity().getContentResolver().query(uri, projection,
					null, null, null);
			cursor.moveToFirst();
			mFolderTitle = cursor.getString(0);
			cursor.close();
		}
		getActivity().setTitle(mFolderTitle);
	}

	public boolean isEditMode() {
		return mEditMode;
	}

	/**
	 * Does nothing when the mode is unchanged. Otherwise it switches pull-to-refresh, rebuilds the
	 * menu so the Done item shows or hides, and sets the action bar title. Leaving edit mode
	 * clears the checks, and the adapter, bottom bar and clear-done button follow the new mode
	 * last.
	 */
	public void setEditMode(boolean editMode) {
		if (editMode == mEditMode)
			return;
		mEditMode = editMode;

		if (mPtrFrameLayout != null)
			mPtrFrameLayout.setEnabled(!editMode && isPullToRefreshEnable);

		getActivity().supportInvalidateOptionsMenu();
		final BaseActionBarActivity activity = (BaseActionBarActivity) getActivity();
		if (editMode) {
			activity.setupActionBarTitle();
			activity.setTitle(R.string.list_edit_title);
			activity.showTitle();
		} else {
			activity.setTitle(mFolderTitle);
			if (mFolderId == 0) {
				activity.showLogo();
			} else {
				activity.showTitle();
			}
			mAdapter.clearCheckedItem();
		}
		mAdapter.setEditMode(editMode);
		mBottomBar.setEditMode(editMode);

		setDoneTasksClearButton();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Pressing Done starts a sync and then leaves edit mode.
		if (item.getItemId() == R.id.menu_done) {
			Utils.startSync(getActivity(), false, false);
			setEditMode(false);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Cursor c = (Cursor) l.getItemAtPosition(position);
		if (c.getInt(1) == 0) {
			if (getActivity().getIntent().getAction()
					.equals("com.albetor.somtodo.SEND_KAKAO")) {
				final Intent intent = new Intent("com.albetor.somtodo.SEND_KAKAO");
				intent.setData(Todos.getContentUri(id));
				getActivity().startActivity(intent);
			} else {
				final Intent intent = new Intent(Intent.ACTION_VIEW, Todos.getContentUri(id));
				getActivity().startActivity(intent);
			}
		} else if (mEditMode) {
			boolean checked = !mAdapter.isItemChecked(position);
			mAdapter.setItemChecked(id, checked);
		} else {
			// These requests are started from the activity, so the activity, not this fragment,
			// receives the result, as with TodoListActivity's REQUEST_INSERT_TODO, REQUEST_PREMIUM_SETTING
			// and REQUEST_SETTING.
			getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW,
					ContentUris.withAppendedId(Todos.getContentUri(mFolderId),
							id)), 150);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new TodoCursorLoader(getActivity(), mUri);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		mContentView.setVisibility(View.VISIBLE);
		mAdapter.swapCursor(cursor);
		
		mDoneTodoCount = mAdapter.getDoneTodoCount();
		setDoneTasksClearButton();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter drops its cursor when the loader is reset.
		mAdapter.swapCursor(null);
	}

	private SortableListView sortableListView;
}
