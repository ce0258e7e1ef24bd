/*
 * Shows the stored persons in a grid. The user selects entries, then edits the single selected
 * one, deletes every selected one, or adds a new person from a picked or captured photo or video.
 * initUI loads the persons and the selected count from Database and builds the adapter. The
 * checkbox listeners and the delete confirmation keep selectedPersonsCount in step with the
 * selected flags on the shared persons list, write changes through background DB tasks, and call
 * updateButtons so the edit, delete, select-all and shuffle controls match that count. New media
 * comes through TakeMediaController, which needs onActivityResult forwarded to it, and is handed
 * to PersonDetailsActivity as a new Person.
 */
package com.zalririx.peekaboo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalririx.peekaboo.R;
import com.zalririx.peekaboo.adapter.PersonsAdapter;
import com.zalririx.peekaboo.db.Database;
import com.zalririx.peekaboo.dialog.DeleteConfirmationDialog;
import com.zalririx.peekaboo.model.Media;
import com.zalririx.peekaboo.model.MediaType;
import com.zalririx.peekaboo.model.Person;
import com.zalririx.peekaboo.storage.LocalStorage;
import com.zalririx.peekaboo.task.DeletePersonsDBTask;
import com.zalririx.peekaboo.task.WritePersonDBTask;
import com.zalririx.peekaboo.utils.AdUtils;
import com.zalririx.peekaboo.utils.FileUtils;
import com.zalririx.peekaboo.utils.TakeMediaController;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * 設定のアクティビティを提供します。<br>
 * 
 */
public class SettingsActivity extends BaseActivity implements
		TakeMediaController.OnMediaTakenListener {

	/** 画面表示時のIntentを発行します。 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, SettingsActivity.class);
		context.startActivity(intent);
	}

	// Instance variables
	private CheckBox selectAllCheckBox;
	private CheckBox shuffleCheckBox;
	private ImageButton editBtn;
	private ImageButton deleteBtn;
	private GridView personsGridView;

	private TakeMediaController takeMediaController;

	private List<Person> persons;
	private PersonsAdapter adapter;

	/**
	 * Number of persons whose selected flag is set. It is seeded from the database in initUI and
	 * then adjusted step by step by the listeners rather than recounted, so any code that changes
	 * a flag must also change this count.
	 */
	private int selectedPersonsCount;

	// Listeners

	private CompoundButton.OnCheckedChangeListener shuffleOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// The preference is stored on every change. When updateButtons unchecks the box
			// because fewer than three persons are selected, this listener also fires and stores
			// false.
			LocalStorage.from(SettingsActivity.this).setShuffle(isChecked);
		}
	};

	private CompoundButton.OnCheckedChangeListener selectAllOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			for (Person person : persons) {
				person.setSelected(isChecked);
			}

			// Every person now carries the same flag, so the count is set outright rather than
			// stepped. For example, with 5 persons checking gives 5 and unchecking gives 0.
			selectedPersonsCount = isChecked ? persons.size() : 0;
			updateButtons();

			// The whole list is written in one task. The redraw then shows the new flags in each
			// cell; row listeners are detached while a cell is rebound, so the redraw does not
			// change the count again.
			new WritePersonDBTask(persons).execute();
			adapter.notifyDataSetChanged();

		}
	};

	private PersonsAdapter.OnPersonCheckedChangeListener onPersonCheckedChangeListener = new PersonsAdapter.OnPersonCheckedChangeListener() {

		@Override
		public void onPersonCheckedChanged(Person person, boolean isChecked) {

			// PersonsAdapter has already written the flag into person before calling here, so only
			// the count and the stored row are updated.
			if (isChecked) {
				selectedPersonsCount++;
			} else {
				selectedPersonsCount--;
			}

			updateButtons();
			new WritePersonDBTask(person).execute();
		}
	};

	private DialogInterface.OnClickListener deletePersonConfirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			List<Person> personForDeletion = new ArrayList<Person>();

			// An explicit Iterator lets selected persons be removed while walking the list;
			// removing inside a for-each loop would throw ConcurrentModificationException.
			for (Iterator<Person> iterator = persons.iterator(); iterator
					.hasNext();) {
				Person person = iterator.next();
				if (person.isSelected()) {
					personForDeletion.add(person);
					// The media file and both audio files are deleted at once, on this thread,
					// before the database task runs.
					FileUtils.deleteFile(person.getMedia().getUri());
					FileUtils.deleteFile(person.getBabyNameAudioUri());
					FileUtils.deleteFile(person.getBabyBooAudioUri());

					iterator.remove();

					selectedPersonsCount--;
				}
			}

			// When nothing was selected, no task is started and the screen is not refreshed.
			if (!personForDeletion.isEmpty()) {
				new DeletePersonsDBTask(personForDeletion).execute();
				updateButtons();
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		takeMediaController = new TakeMediaController(this, this);

		selectAllCheckBox = (CheckBox) findViewById(R.id.chk_select_all);
		personsGridView = (GridView) findViewById(R.id.grid_persons);
		shuffleCheckBox = (CheckBox) findViewById(R.id.chk_shuffle);

		editBtn = (ImageButton) findViewById(R.id.btn_edit);
		deleteBtn = (ImageButton) findViewById(R.id.btn_delete);

		// DBからPersonsを取得
		initUI();

		setupAds();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-reading from the database and building a new adapter makes changes saved in
		// PersonDetailsActivity appear when the user comes back.
		initUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;

		switch (item.getItemId()) {
		case R.id.menu_play:
			PlayActivity.launch(this);
			// Finishing means Back from the play screen does not return here.
			finish();

			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the four TakeMediaController request codes are forwarded; any other result is
		// ignored.
		switch (requestCode) {

		// TakeMediaControllerが発行したリクエスト
		case TakeMediaController.RC_SELECT_PICTURE:
		case TakeMediaController.RC_SELECT_VIDEO:
		case TakeMediaController.RC_TAKE_PICTURE:
		case TakeMediaController.RC_TAKE_VIDEO:
			takeMediaController.onActivityResult(requestCode, resultCode, data);
			break;

		default:
			break;
		}
	}

	/** 「編集」ボタン押下時処理。 */
	public void onEditClick(View v) {
		// Only the first selected person is opened; the edit button is enabled only when exactly
		// one is selected.
		for (Person person : persons) {
			if (person.isSelected()) {
				PersonDetailsActivity.launch(this, person);
				break;
			}
		}
	}

	/** 「削除」ボタン押下時処理。 */
	public void onDeleteClick(View v) {
		DeleteConfirmationDialog dialog = new DeleteConfirmationDialog(
				R.string.delete_person_confirm_msg, deletePersonConfirmListener);
		dialog.show(getSupportFragmentManager(), DeleteConfirmationDialog.TAG);
	}

	/** 「追加」ボタン押下時処理。 */
	public void onAddClick(View v) {
		showSelectMediaDialog();
	}

	@Override
	public void onMediaSelected(File mediaFile, MediaType type) {
		processMedia(mediaFile, type);
	}

	@Override
	public void onMediaTaken(File mediaFile, MediaType type) {
		processMedia(mediaFile, type);
	}

	/** DBからPersonsを取得 */
	private void initUI() {
		persons = Database.getInstance().readPersons();
		selectedPersonsCount = Database.getInstance().getSelectedPersonsCount();

		// シャッフル再生チェックボックス
		shuffleCheckBox.setChecked(LocalStorage.from(this).isShuffleEnabled());
		shuffleCheckBox.setOnCheckedChangeListener(shuffleOnCheckedChangeListener);

		setupCheckboxPadding(selectAllCheckBox);

		// Apply states to UI
		updateButtons();

		adapter = new PersonsAdapter(this, persons, onPersonCheckedChangeListener);
		personsGridView.setAdapter(adapter);
	}

	private void updateButtons() {
		editBtn.setEnabled(selectedPersonsCount == 1);
		deleteBtn.setEnabled(selectedPersonsCount > 0);

		// The listener is removed while the box is synced, so this programmatic change does not
		// run the select-all handler, which would overwrite every flag and write them all. For
		// example, 3 of 3 selected checks the box, and after all are deleted the count and the
		// size are both 0.
		selectAllCheckBox.setOnCheckedChangeListener(null);
		// The non-zero check keeps the box unchecked for an empty list, where 0 would equal the
		// size 0.
		selectAllCheckBox.setChecked(selectedPersonsCount != 0
				&& selectedPersonsCount == persons.size());
		selectAllCheckBox.setOnCheckedChangeListener(selectAllOnCheckedChangeListener);
		selectAllCheckBox.setEnabled(!persons.isEmpty());

		// シャッフル再生可能なのは選択数3以上のとき
		if (selectedPersonsCount < 3) shuffleCheckBox.setChecked(false);
		shuffleCheckBox.setEnabled(selectedPersonsCount >= 3);
	}

	private void processMedia(File mediaFile, MediaType type) {

		Media media = new Media();
		media.setType(type);
		// The absolute file path is stored as the URI string; PersonsAdapter passes it to
		// Uri.parse for photos and uses it as a path for video thumbnails.
		media.setUri(mediaFile.getAbsolutePath());

		Person person = new Person();
		person.setMedia(media);

		PersonDetailsActivity.launch(this, person);
	}

	// プロフィール画像選択用ダイアログ
	private void showSelectMediaDialog() {

		// アルバム選択と新しい写真を撮るメニュー
		String[] items = { getString(R.string.album), getString(R.string.camera) };

		Dialog dialog = new AlertDialog.Builder(this).setItems(items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into items: 0 is the album entry, 1 the camera entry.
						switch (which) {
						case 0:// select from gallery
							takeMediaController.showSelectMediaDialog();
							break;
						case 1:// take new photo
							takeMediaController.showTakeMediaDialog();
							break;
						}
					}
				}).setCancelable(true).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	private void setupAds() {
		AdView adView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = AdUtils.getAdRequest();
		adView.loadAd(adRequest);
	}

	/**
	 * チェックボックスとテキストの間に余白を空ける。
	 */
	private void setupCheckboxPadding(CheckBox checkBox) {
		// Devices below API 17 use a different padding dimension. Only the left padding is
		// replaced; the other three sides are kept.
		boolean preJB = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
		int padding = (int) getResources().getDimension(
				preJB ? R.dimen.checkbox_text_padding
						: R.dimen.checkbox_text_padding_JB);
		checkBox.setPadding(padding, checkBox.getPaddingTop(),
				checkBox.getPaddingRight(), checkBox.getPaddingBottom());
	}
}
