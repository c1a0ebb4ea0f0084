/*
 * Shows and edits one to-do row, addressed by the URI in the hosting activity's intent. A cursor
 * loader reads the row and onLoadFinished fills the text, favorite, due-time and notification
 * views from it. The due time is kept in mExpireTime in milliseconds, while the row stores it in
 * seconds. The picker dialogs change mExpireTime and relabel their buttons, and the two checks
 * show or hide their sections. Save writes every field back through the content resolver and
 * starts a sync, delete flags the row, share sends a text summary, and isChangedItem compares the
 * form with the last loaded cursor.
 */
package com.albetor.somtodo.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.albetor.somtodo.R;
import com.albetor.somtodo.ad.BannerAdUnitType;
import com.albetor.somtodo.ad.BannerAdUtil;
import com.albetor.somtodo.ui.widget.SomSpinnerAdapter;
import com.albetor.somtodo.util.GaEventUtils;
import com.albetor.somtodo.util.Resouces;
import com.albetor.somtodo.util.SomLog;
import com.albetor.somtodo.util.ThemeUtils;
import com.albetor.somtodo.util.Utils;
import com.albetor.util.BottomBar;
import com.albetor.util.FontHelper;

import java.util.Calendar;

/**
 * The only loader is id 0, started in onActivityCreated; its callbacks keep mCursor as the latest
 * row snapshot.
 */
public class TodoDetailsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = "TodoDetailsFragment";

	private View mRootView;

	private EditText mTodoEdit;
	private CompoundButton mFavoriteCheck;
	private EditText mMemoEdit;

	/**
	 * Due time in epoch milliseconds. The row column holds seconds, so loading multiplies by 1000
	 * and saving truncates to the minute and divides by 1000.
	 */
	private long mExpireTime;
	private View mNotificationHeaderContainer;
	private View mExpireTimeContainer;
	private View mNotificationContainer;
	private CompoundButton mExpireTimeCheck;
	private CompoundButton mNotificationCheck;
	private Button mTimePickerButton;
	private Button mDatePickerButton;
	private Spinner mNotificationTimeSpinner;
	private Spinner mNotificationRepeatSpinner;
	private Spinner mNotificationSoundSpinner;
	/**
	 * Gate that keeps selections made by code from playing a preview. While false, the next
	 * sound-spinner selection only sets it back to true instead of playing.
	 */
	private boolean mIsPlaySound;

	private BottomBar mBottomBar;
	/**
	 * Done flag read from the row; here it only feeds the share text and is carried across
	 * recreation in the saved state.
	 */
	private boolean isDone;

	private Uri mUri;
	/**
	 * Last cursor delivered by the loader. isChangedItem reads it, so that method needs at least
	 * one finished load first.
	 */
	private Cursor mCursor;

	/**
	 * Set in onCreateLoader and checked in onLoadFinished. When initLoader reuses an existing
	 * loader after recreation, onCreateLoader is not called, so the views keep their restored
	 * state instead of being refilled from the row.
	 */
	private boolean mSetViews = false;
	
	// ad
	private LinearLayout mAdView;
	private BannerAdUtil mBannerAdUtil;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Every read, update and soft delete below goes through this single URI.
		mUri = getActivity().getIntent().getData();

		if (savedInstanceState != null) {
			// Only the due time and the done flag are restored here; the open state of the sections
			// is restored in onCreateView once the views exist.
			mExpireTime = savedInstanceState.getLong("expire_time");
			isDone = savedInstanceState.getBoolean("is_done");
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_todo_details,
				container, false);
		// mRootView has to be set before setBottomAd runs, because that method looks up the ad
		// container through it.
		if (view != null) {
			mRootView = view;
		}
		
		// ad
		setBottomAd();
		
		mNotificationHeaderContainer = view
				.findViewById(R.id.notification_header_container);
		mExpireTimeContainer = view.findViewById(R.id.expire_time_container);

		mDatePickerButton = (Button) view.findViewById(R.id.date_picker_button);
		FontHelper.getInstance(getActivity()).setFont(mDatePickerButton);
		mDatePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Calendar c = Calendar.getInstance();
				// The dialog opens on the date currently held in mExpireTime.
				c.setTimeInMillis(mExpireTime);

				final int year = c.get(Calendar.YEAR);
				final int month = c.get(Calendar.MONTH);
				final int day = c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(final DatePicker view,
							final int year, final int monthOfYear,
							final int dayOfMonth) {
						final Calendar c = Calendar.getInstance();
						// The callback starts from mExpireTime so the time of day is kept and only
						// the date changes. For example, 14:30 on the 3rd with the 10th picked
						// becomes 14:30 on the 10th. DatePicker months are zero-based, like
						// Calendar.MONTH.
						c.setTimeInMillis(mExpireTime);
						c.set(year, monthOfYear, dayOfMonth);
						mExpireTime = c.getTimeInMillis();
						setupDatePickerButton();
					}
				};

				final DatePickerDialog datePickerDlg = new DatePickerDialog(
						getActivity(), listener, year, month, day);

				datePickerDlg.show();
			}
		});

		mTimePickerButton = (Button) view.findViewById(R.id.time_picker_button);
		FontHelper.getInstance(getActivity()).setFont(mTimePickerButton);
		mTimePickerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				final Calendar c = Calendar.getInstance();
				c.setTimeInMillis(mExpireTime);

				final int hour = c.get(Calendar.HOUR_OF_DAY);
				final int min = c.get(Calendar.MINUTE);

				TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(final TimePicker view,
							final int hourOfDay, final int minute) {
						final Calendar c = Calendar.getInstance();
						// Only hour and minute are replaced. Seconds stay as they were until
						// saveItem or getExpireTime truncates them.
						c.setTimeInMillis(mExpireTime);
						c.set(Calendar.HOUR_OF_DAY, hourOfDay);
						c.set(Calendar.MINUTE, minute);
						mExpireTime = c.getTimeInMillis();
						setupTimePickerButton();
					}
				};

				// The false argument makes the dialog use a 12-hour clock.
				final TimePickerDialog timePickerDlg = new TimePickerDialog(
						getActivity(), listener, hour, min, false);

				timePickerDlg.show();
			}
		});

		mNotificationContainer = view
				.findViewById(R.id.notification_container);
		mNotificationTimeSpinner = (Spinner) view
				.findViewById(R.id.notification_time_spinner);
		// Positions in this spinner line up with notification_minute_spinner_values, so the two
		// arrays must have the same length and order. The repeat and sound spinners store their
		// positions directly.
		final SomSpinnerAdapter<String> notificationTimeSpinnerAdapter = new SomSpinnerAdapter<String>(
				getActivity(), R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(
						R.array.notification_minute_spinner_items));
		notificationTimeSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mNotificationTimeSpinner.setAdapter(notificationTimeSpinnerAdapter);

		mNotificationRepeatSpinner = (Spinner) view
				.findViewById(R.id.notification_repeat_spinner);
		final SomSpinnerAdapter<String> notificationRepeatSpinnerAdapter = new SomSpinnerAdapter<String>(
				getActivity(), R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(
						R.array.notification_repeat_spinner_items));
		notificationRepeatSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mNotificationRepeatSpinner
				.setAdapter(notificationRepeatSpinnerAdapter);

		mNotificationSoundSpinner = (Spinner) view
				.findViewById(R.id.notification_sound_spinner);
		final SomSpinnerAdapter<String> notificationSoundSpinnerAdapter = new SomSpinnerAdapter<String>(
				getActivity(), R.layout.simple_spinner_dropdown_item,
				getResources().getStringArray(
						R.array.notification_sound_spinner_items));
		notificationSoundSpinnerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mNotificationSoundSpinner.setAdapter(notificationSoundSpinnerAdapter);
		// Cleared before the listener is attached, so the first selection callback after layout
		// does not play a sound.
		mIsPlaySound = false;
		mNotificationSoundSpinner
				.setOnItemSelectedListener(mSoundSpinnerItemSelectedListener);

		final TextView todoText = (TextView) view.findViewById(R.id.todo_text);
		final TextView expireTimeText = (TextView) view
				.findViewById(R.id.expire_time_text);
		final TextView notificationText = (TextView) view
				.findViewById(R.id.notification_text);
		final TextView memoText = (TextView) view.findViewById(R.id.memo_text);

		mTodoEdit = (EditText) view.findViewById(R.id.todo_edit);
		mTodoEdit.setBackgroundDrawable(ThemeUtils.getDrawble(getActivity(),
				"thm_textfield_2_n"));
		mTodoEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {

			}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {

			}

			@Override
			public void afterTextChanged(final Editable s) {
				// The activity title follows the to-do text as it is typed, and also when
				// onLoadFinished sets it.
				getActivity().setTitle(s);
			}
		});

		mFavoriteCheck = (CompoundButton) view
				.findViewById(R.id.favorite_check);

		mMemoEdit = (EditText) view.findViewById(R.id.memo_edit);
		mMemoEdit.setBackgroundDrawable(ThemeUtils.getDrawble(getActivity(),
				"thm_textfield_2_n"));

		mExpireTimeCheck = (CompoundButton) view
				.findViewById(R.id.expire_time_check);
		// A click listener is used rather than a checked-change listener, so the setChecked calls
		// inside the open and close methods do not trigger it again.
		mExpireTimeCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (((CompoundButton) v).isChecked()) {
					openExpireTimeViews();
				} else {
					closeExpireTimeViews();
				}
			}
		});

		mNotificationCheck = (CompoundButton) view
				.findViewById(R.id.notification_check);
		// Unchecking collapses only the notification section; the due-time section stays as it is.
		mNotificationCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (((CompoundButton) v).isChecked()) {
					openNotificationViews();
				} else {
					closeNotificationViews();
				}
			}
		});

		FontHelper.getInstance(getActivity().getApplicationContext())
				.setFontBold(todoText);
		FontHelper.getInstance(getActivity().getApplicationContext())
				.setFontBold(expireTimeText);
		FontHelper.getInstance(getActivity().getApplicationContext())
				.setFontBold(notificationText);
		FontHelper.getInstance(getActivity().getApplicationContext())
				.setFontBold(memoText);
		FontHelper.getInstance(getActivity().getApplicationContext()).setFont(
				mTodoEdit);
		FontHelper.getInstance(getActivity().getApplicationContext()).setFont(
				mMemoEdit);

		mBottomBar = new BottomBar(getActivity(), view, ThemeUtils
				.getDrawbleRepeatXY(getActivity(), "thm_toolbar_bg"));
		mBottomBar.addToolbarItem(R.string.bottom_share,
				"thm_toolbar_share_n", ThemeUtils.getColor(getActivity(),
						"thm_toolbar_title_text"), new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						shareTodo();
					}
				});
		mBottomBar.addToolbarItem(R.string.bottom_delete,
				"thm_toolbar_delete_n", ThemeUtils.getColor(getActivity(),
						"thm_toolbar_title_text"), new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						new AlertDialog.Builder(getActivity())
								.setMessage(R.string.delete_item_dialog_message)
								.setPositiveButton(R.string.delete,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													final DialogInterface dialog,
													final int whichButton) {
												// Deletion is a soft update of the row, and the
												// activity closes right after it without saving
												// pending edits.
												deleteItem();
												getActivity().finish();
											}
										})
								.setNegativeButton(android.R.string.no, null)
								.show();
					}
				});

		// Sections are reopened only if the due-time section was open. The notification section is
		// reopened inside that branch because openExpireTimeViews always collapses it. The picker
		// labels are redrawn from the restored mExpireTime.
		if (savedInstanceState != null) {
			final boolean openExpireTime = savedInstanceState
					.getBoolean("open_expire_time");
			final boolean openNotification = savedInstanceState
					.getBoolean("open_notification");

			if (openExpireTime) {
				openExpireTimeViews();
				setupDatePickerButton();
				setupTimePickerButton();
				if (openNotification)
					openNotificationViews();
			}
		}

		return view;
	}

	private void shareTodo() {
		// The share text takes its due time in seconds from getExpireTime, or 0 when the due-time
		// check is off.
		String content = Utils.getShareTodo(getActivity(), isDone,
				mFavoriteCheck.isChecked(), mTodoEdit.getText().toString(),
				mMemoEdit.getText().toString(), getExpireTime());

		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Text of 85000 characters or more is cut to exactly 85000; for example, 90000 characters
		// become 85000.
		if (content.length() >= 85000) {
			content = content.substring(0, 85000);
		}
		sendIntent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(Intent.createChooser(sendIntent,
				getString(R.string.bottom_share)));
	}

	private final AdapterView.OnItemSelectedListener mSoundSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view,
				final int pos, final long id) {
			// The spinner position indexes Resouces.NOTIFICATION_SOUNDS, so that array must follow
			// the same order as notification_sound_spinner_items.
			if (mIsPlaySound) {
				final int soundResId = Resouces.NOTIFICATION_SOUNDS[pos];
				final MediaPlayer mp = MediaPlayer.create(getActivity(), soundResId);
				// Each preview's player is released once it has played.
				mp.setOnCompletionListener(MediaPlayer::release);
				mp.start();
			} else {
				mIsPlaySound = true;
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			Log.e("Spinner", "Spinner");
		}
	};

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loader id 0 with no arguments; this fragment receives the callbacks.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The due time and both check states are saved so that onCreateView can reopen the
		// sections and redraw the picker labels; the done flag is kept for sharing.
		outState.putLong("expire_time", mExpireTime);
		outState.putBoolean("is_done", isDone);
		// Check states are read from the views, so they reflect what the user sees, including
		// sections collapsed by code.
		outState.putBoolean("open_expire_time", mExpireTimeCheck.isChecked());
		outState.putBoolean("open_notification", mNotificationCheck.isChecked());
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu,
			final MenuInflater inflater) {
		inflater.inflate(R.menu.todo_details, menu);

		final MenuItem saveItem = menu.findItem(R.id.menu_save);
		// A custom text view replaces the default look of the save item. Its click is routed by
		// hand to onOptionsItemSelected, because an action view does not trigger that callback by
		// itself.
		final TextView saveTextItem = (TextView) ((LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.action_menu_text_item_layout, null);
		saveTextItem.setText(saveItem.getTitle());
		FontHelper.getInstance(getActivity().getApplicationContext()).setFont(
				saveTextItem);
		saveTextItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onOptionsItemSelected(saveItem);
			}
		});
		MenuItemCompat.setActionView(saveItem, saveTextItem);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Save is followed at once by finishing the activity. Other items fall through to the
		// default handling.
		if (item.getItemId() == R.id.menu_save) {
			saveItem();
			getActivity().finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Opening the due-time section always collapses and unchecks notifications, so callers that
	 * want them open must call openNotificationViews afterwards, as onLoadFinished does.
	 */
	private void openExpireTimeViews() {
		mExpireTimeCheck.setChecked(true);
		mExpireTimeContainer.setVisibility(View.VISIBLE);
		mNotificationHeaderContainer.setVisibility(View.VISIBLE);

		closeNotificationViews();
	}

	/**
	 * Closing the due-time section also hides the notification header and unchecks notifications.
	 * Because of that, saveItem never stores a notification without a due time that was set
	 * through the UI.
	 */
	private void closeExpireTimeViews() {
		mExpireTimeCheck.setChecked(false);
		mExpireTimeContainer.setVisibility(View.GONE);
		mNotificationHeaderContainer.setVisibility(View.GONE);

		closeNotificationViews();
	}

	private void openNotificationViews() {
		mNotificationCheck.setChecked(true);
		mNotificationContainer.setVisibility(View.VISIBLE);
	}

	private void closeNotificationViews() {
		mNotificationCheck.setChecked(false);
		mNotificationContainer.setVisibility(View.GONE);
	}

	private void setupDatePickerButton() {
		// The label shows the date with the year, in the device locale.
		final String dateText = DateUtils.formatDateTime(getActivity(),
				mExpireTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
		mDatePickerButton.setText(dateText);
	}

	private void setupTimePickerButton() {
		// The label shows the time only; whether it uses 12- or 24-hour style follows the device
		// setting.
		final String timeText = DateUtils.formatDateTime(getActivity(),
				mExpireTime, DateUtils.FORMAT_SHOW_TIME);
		mTimePickerButton.setText(timeText);
	}

	/**
	 * Writes the form to the row. Example: a due time of 12:34:56.789 becomes 12:34:00.000 and is
	 * stored in seconds. With the notification check on, minutes come from the values array by
	 * spinner position and repeat and sound are stored as positions. Otherwise those three columns
	 * are set to null.
	 */
	public void saveItem() {
		GaEventUtils.sendEvent(getActivity(), "Phone", "Todo",
				"TodoEdit_Edit");

		final String text = mTodoEdit.getText().toString();
		final int favorite = mFavoriteCheck.isChecked() ? 1 : 0;

		if (favorite != 0)
			GaEventUtils.sendEvent(getActivity(), "Phone", "Todo",
					"Todo_Starred");

		long expireTime;
		if (mExpireTimeCheck.isChecked()) {
			GaEventUtils.sendEvent(getActivity(), "Phone", "Todo",
					"TodoEdit_Duedate");
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mExpireTime);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// The stored due time is in whole seconds, with seconds and milliseconds zeroed, so it
			// always falls on a minute.
			expireTime = c.getTimeInMillis() / 1000l;
		} else {
			expireTime = 0;
		}

		if (mNotificationCheck.isChecked())
			GaEventUtils.sendEvent(getActivity(), "Phone", "Todo",
					"TodoEdit_Alert");

		final int hasNotification = mNotificationCheck.isChecked() ? 1 : 0;
		final String memo = mMemoEdit.getText().toString();

		final ContentValues values = new ContentValues();
		values.put("content", text);
		values.put("is_favorite", favorite);
		values.put("expire_time", expireTime);
		values.put("has_notification", hasNotification);
		if (hasNotification > 0) {
			final int minutes = getResources().getIntArray(
					R.array.notification_minute_spinner_values)[mNotificationTimeSpinner
					.getSelectedItemPosition()];
			final int repeat = mNotificationRepeatSpinner
					.getSelectedItemPosition();
			final int sound = mNotificationSoundSpinner
					.getSelectedItemPosition();
			values.put("minutes", minutes);
			values.put("repeat", repeat);
			values.put("sound", sound);
		} else {
			values.putNull("minutes");
			values.putNull("repeat");
			values.putNull("sound");
		}
		values.put("memo", memo);
		// The update uses no selection, so it applies to exactly the row the URI names.
		getActivity().getContentResolver().update(mUri, values, null, null);

		// A sync is started after every save, whether or not anything changed.
		Utils.startSync(getActivity(), false, false);
	}

	public void deleteItem() {
		// The row is kept: it gets the status "D" and a revision time in epoch seconds.
		final long currentTime = System.currentTimeMillis() / 1000l;

		GaEventUtils.sendEvent(getActivity(), "Phone", "Todo", "Todo_Delete");

		final ContentValues values = new ContentValues();
		values.put("status", "D");
		values.put("rev_time", currentTime);
		getActivity().getContentResolver().update(mUri, values, null, null);
	}

	/**
	 * Returns true at the first difference between the loaded row and the form. A cursor with no
	 * row counts as changed. Notification fields are compared only when both the row and the form
	 * have a due time and the row has a notification.
	 */
	public boolean isChangedItem() {
		if (mCursor.moveToFirst() == false)
			return true;

		int favorite = mCursor.getInt(mCursor
				.getColumnIndex("is_favorite"));
		if ((favorite > 0) != mFavoriteCheck.isChecked())
			return true;

		String text = mCursor.getString(mCursor
				.getColumnIndex("content"));
		if (text.equals(mTodoEdit.getText().toString()) == false)
			return true;

		long expireTime = mCursor.getLong(mCursor
				.getColumnIndex("expire_time"));
		final boolean hasExpireTime = expireTime > 0;
		if (hasExpireTime != mExpireTimeCheck.isChecked())
			return true;

		if (hasExpireTime) {
			// Integer division drops the milliseconds; for example, 1,700,000,000,500 ms becomes
			// 1,700,000,000 s before it is compared with the stored seconds.
			if (expireTime != mExpireTime / 1000l)
				return true;

			int hasNotification = mCursor.getInt(mCursor
					.getColumnIndex("has_notification"));
			if ((hasNotification > 0) != mNotificationCheck.isChecked())
				return true;

			if (hasNotification > 0) {
				int minutes = mCursor.getInt(mCursor
						.getColumnIndex("minutes"));
				if (minutes != getResources().getIntArray(
						R.array.notification_minute_spinner_values)[mNotificationTimeSpinner
						.getSelectedItemPosition()])
					return true;

				int repeat = mCursor.getInt(mCursor
						.getColumnIndex("repeat"));
				if (repeat != mNotificationRepeatSpinner
						.getSelectedItemPosition())
					return true;

				int sound = mCursor.getInt(mCursor
						.getColumnIndex("sound"));
				if (sound != mNotificationSoundSpinner
						.getSelectedItemPosition())
					return true;
			}
		}

		String memo = mCursor.getString(mCursor
				.getColumnIndex("memo"));
		// A null memo in the row counts as equal to an empty memo field.
		if (memo == null)
			memo = "";
		if (memo.equals(mMemoEdit.getText().toString()) == false)
			return true;

		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// Marks that this instance created the loader, so onLoadFinished may fill the views.
		mSetViews  = true;
		return new CursorLoader(getActivity(), mUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader,
			final Cursor cursor) {
		// The cursor is stored even when the views are not refilled, so isChangedItem always
		// compares against the latest data.
		mCursor = cursor;
		
		if (mSetViews == false)
			return;	
		
		// If the cursor has no row, nothing in the form changes.
		if (cursor.moveToFirst()) {
			cursor.getLong(cursor.getColumnIndex("_id"));

			isDone = cursor.getInt(cursor.getColumnIndex("is_done")) != 0;
			final String text = cursor.getString(cursor.getColumnIndex("content"));
			final boolean favorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) > 0;
			// Stored seconds become milliseconds here; a stored 0 means the row has no due time.
			final long expireTime = cursor.getLong(cursor.getColumnIndex("expire_time")) * 1000l;
			final boolean hasNotification = cursor.getInt(cursor.getColumnIndex("has_notification")) > 0;
			// The stored minute value is turned back into a spinner position; an unknown value
			// falls back to position 0.
			final int minuteIndex = getIndexFromMinute(cursor.getInt(cursor.getColumnIndex("minutes")));
			final int repeatIndex = cursor.getInt(cursor.getColumnIndex("repeat"));
			final int soundIndex = cursor.getInt(cursor.getColumnIndex("sound"));
			final String memo = cursor.getString(cursor.getColumnIndex("memo"));

			mTodoEdit.setText(text);
			mTodoEdit.setSelection(mTodoEdit.length());
			mFavoriteCheck.setChecked(favorite);
			if (expireTime > 0) {
				mExpireTime = expireTime;
				openExpireTimeViews();
				if (hasNotification) {
					openNotificationViews();
					mNotificationTimeSpinner.setSelection(minuteIndex);
					mNotificationRepeatSpinner.setSelection(repeatIndex);
					// Cleared just before the sound selection is set, so restoring the saved sound
					// does not play it.
					mIsPlaySound = false;
					mNotificationSoundSpinner.setSelection(soundIndex);
				}
			} else {
				// With no due time, mExpireTime is set to now, so turning the due date on starts
				// the pickers at the current moment.
				mExpireTime = System.currentTimeMillis();
				closeExpireTimeViews();
				closeNotificationViews();
			}
			setupDatePickerButton();
			setupTimePickerButton();
			mMemoEdit.setText(memo);
		}
	}

	/**
	 * A linear search that returns the first matching position, or 0. Example: with values [0, 5,
	 * 10], the minute 10 gives 2 and the minute 7 gives 0.
	 */
	private int getIndexFromMinute(int minute) {
		final int[] values = getResources().getIntArray(R.array.notification_minute_spinner_values);
		for (int i = 0, l = values.length; i < l; i++) {
			if (minute == values[i])
				return i;
		}
		return 0;
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {

	}

	/**
	 * Uses the same truncation as saveItem and returns epoch seconds on a whole minute, or 0 when
	 * the due-time check is off.
	 */
	public long getExpireTime() {
		long expireTime;
		if (mExpireTimeCheck.isChecked()) {
			final Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mExpireTime);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			expireTime = c.getTimeInMillis() / 1000l;
		} else {
			expireTime = 0;
		}
		return expireTime;
	}

	/**
	 * Needs mRootView, so it runs only after inflation. If the ad container is absent it does
	 * nothing. Premium members get the container emptied and hidden. Everyone else gets a banner
	 * helper tied to this fragment's lifecycle.
	 */
	public void setBottomAd() {
		
		mAdView = mRootView.findViewById(R.id.layout_label_ad);
		if (mAdView == null) {
			SomLog.w(TAG, "setBottomAd >> mAdView is not null.");
			return;
		}
		
		if (Utils.isPremiumMember(getActivity())) {
			mAdView.removeAllViews();
			mAdView.setVisibility(View.GONE);
			return;
		}
		
		mBannerAdUtil = new BannerAdUtil(getLifecycle(), mAdView, BannerAdUnitType.TODO_VIEWER, requireActivity());
		mBannerAdUtil.setBottomAd();
	}
	
}
