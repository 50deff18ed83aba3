/*
 * Lists the application's app items whose names contain the search text, ignoring case and
 * skipping hidden ones, and lets the user act on each item. onCreate takes the list from the
 * application object, wires up the context menu, text watcher and voice button, and builds the
 * first results. Each text change reruns refreshList, which refills _itemSearch in place so that
 * the single adapter built over it stays in step. Results come back through onActivityResult:
 * voice matches fill the search box, and any other request code is taken as the list position of
 * an uninstall.
 */
package net.melrarix.android.appadviser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends ListActivity {
	/**
	 * onActivityResult matches this code for voice results and handles every other code as an
	 * uninstall position.
	 */
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 7777;
	AppListAdapter				_adapter;
	/**
	 * Source list from the application object. While it is null, no filtering runs and the results
	 * stay empty.
	 */
	ArrayList<AppItem>		_itemOriginal	= null;
	// An empty list, not null, when there is no source list, as after the process was killed: the
	// adapter needs one.
	ArrayList<AppItem>		_itemSearch		= new ArrayList<AppItem>();
	EditText								_edtSearch		= null;
	ImageButton							_btnVoice			= null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		_edtSearch = (EditText) findViewById(R.id.edtSearch);
		_btnVoice = (ImageButton) findViewById(R.id.btnVoice);

		final AppAdviserApp app = (AppAdviserApp) getApplicationContext();
		_itemOriginal = app.getAppItems();
		this.getListView().setOnCreateContextMenuListener(
				mCreateContextMenuListener);
		_edtSearch.addTextChangedListener(mTextWatcher);

		_btnVoice.setOnClickListener(mClickListener);
		// Builds the adapter and fills it before any text is typed, and empty text matches every
		// item that is not hidden.
		refreshList();

		_edtSearch.requestFocus();
	}

	// list項目クリック処理
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// position indexes _itemSearch, the filtered list the adapter shows.
		ListUtil.sendAppLink(this, _itemSearch.get(position));
	}

	// Context menu項目クリック時
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean bRet = false;
		final AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// menuInfo.position is the row in the filtered results, not in the source list.
		AppItem ai = (AppItem) this.getListAdapter().getItem(
				menuInfo.position);

		switch (item.getItemId())
		{
			case R.id.itemSend :
				ListUtil.sendAppLink(this, ai);
				bRet = true;
				break;
			case R.id.itemAddFavorite :
				// IsUpdated is set together with every favorite or hide change made here.
				ai.IsFavorite = true;
				ai.IsUpdated = true;
				// A redraw is enough here, because favorite status does not change which items the
				// filter keeps.
				_adapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.text_favorite_add,
						Toast.LENGTH_SHORT).show();
				bRet = true;
				break;
			case R.id.itemRemoveFavorite :
				ai.IsFavorite = false;
				ai.IsUpdated = true;
				_adapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.text_favorite_remove,
						Toast.LENGTH_SHORT).show();
				bRet = true;
				break;
			case R.id.itemStart :
				ListUtil.startApp(this, ai);
				bRet = true;
				break;
			case R.id.itemQR :
				ListUtil.showQRCode(this, ai);
				bRet = true;
				break;
			case R.id.itemSendQR :
				ListUtil.sendQRCode(this, ai);
				bRet = true;
				break;
			case R.id.itemMarket :
				ListUtil.moveToMarket(this, ai);
				bRet = true;
				break;
			case R.id.itemUninstall :
				Uri packageUri = Uri.parse("package:" + ai.PackageName);
				Intent intentDelete = new Intent(Intent.ACTION_DELETE,
						packageUri);
				// The row position doubles as the request code, so onActivityResult can find the
				// item the uninstall was for.
				startActivityForResult(intentDelete, menuInfo.position);
				bRet = true;
				break;
			case R.id.itemCopyLink :
				ListUtil.copyMarketLink(this, ai);
				bRet = true;
				break;
			case R.id.itemHide :
				// Hiding also clears favorite status, and refreshList rebuilds the results so the
				// item leaves the list at once.
				ai.IsHidden = true;
				ai.IsFavorite = false;
				ai.IsUpdated = true;
				refreshList();
				Toast.makeText(this, R.string.text_hide, Toast.LENGTH_SHORT).show();
				bRet = true;
				break;
		}
		return bRet;
	}

	// コンテキストメニュー
	final View.OnCreateContextMenuListener	mCreateContextMenuListener	= new View.OnCreateContextMenuListener() {
																																@Override
																																public void onCreateContextMenu(ContextMenu menu, View v,
																																		ContextMenuInfo menuInfo)
																																{
																																	// The menu is built for each long-pressed row, so
																																	// the visible entries depend on that row's state.
																																	getMenuInflater().inflate(R.menu.list_contextmenu,
																																			menu);
																																	menu.setHeaderTitle("Context Menu");

																																	final AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) menuInfo;
																																	AppItem ai = (AppItem) getListAdapter().getItem(
																																			acmi.position);
																																	// Exactly one of add and remove favorite is shown,
																																	// chosen by the item's current flag. The show entry
																																	// is always hidden because refreshList never lists
																																	// hidden items.
																																	menu.findItem(R.id.itemAddFavorite).setVisible(
																																			ai.IsFavorite == false);
																																	menu.findItem(R.id.itemRemoveFavorite).setVisible(
																																			ai.IsFavorite == true);
																																	menu.findItem(R.id.itemShow).setVisible(false);
																																}
																															};

	final TextWatcher												mTextWatcher								= new TextWatcher() {
																																@Override
																																public void afterTextChanged(Editable s)
																																{
																																}

																																@Override
																																public void beforeTextChanged(CharSequence s, int start,
																																		int count, int after)
																																{
																																}

																																@Override
																																public void onTextChanged(CharSequence s, int start,
																																		int before, int count)
																																{
																																	// With no source list there is nothing to filter, so
																																	// typing leaves the empty results as they are.
																																	if (_itemOriginal != null)
																																	{
																																		refreshList();
																																	}
																																}
																															};

	View.OnClickListener														mClickListener							= new View.OnClickListener() {

																																@Override
																																public void onClick(View v)
																																{
																																	// 音声認識が使えるか確認
																																	PackageManager pm = getPackageManager();
																																	// Looks for any activity that handles speech
																																	// recognition before launching it, since starting an
																																	// intent with no handler throws.
																																	List<ResolveInfo> activities = pm
																																			.queryIntentActivities(
																																					new Intent(
																																							RecognizerIntent.ACTION_RECOGNIZE_SPEECH),
																																					0);
																																	if (activities.size() < 1)
																																	{
																																		Toast
																																				.makeText(SearchActivity.this,
																																						"Recognizer not present",
																																						Toast.LENGTH_SHORT).show();
																																	}
																																	else
																																	{
																																		Intent intent = new Intent(
																																				RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
																																		// Asks for free-form speech with the app name as the
																																		// prompt, and the matches return under
																																		// VOICE_RECOGNITION_REQUEST_CODE.
																																		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
																																				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
																																		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
																																				getString(R.string.speech_app_name));
																																		startActivityForResult(intent,
																																				VOICE_RECOGNITION_REQUEST_CODE);
																																	}
																																}
																															};

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		if (requestCode == VOICE_RECOGNITION_REQUEST_CODE)
		{
			// 認識された場合
			if (resultCode == RESULT_OK)
			{
				final ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				// 件数が1つの場合はそのまま置き換え
				if (matches.size() == 1)
				{
					// setText also fires mTextWatcher, so the list is refiltered, and selectAll
					// lets the next typing replace the spoken text.
					_edtSearch.setText(matches.get(0));
					_edtSearch.selectAll();
				}
				// 件数が複数の場合
				else if (matches.size() > 1)
				{
					// The user picks one of several matches from a dialog, and it is applied as a
					// single match would be. An empty match list changes nothing.
					new AlertDialog.Builder(this).setTitle("Select")
							.setItems(matches.toArray(new CharSequence[] {}),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which)
										{
											_edtSearch.setText(matches.get(which));
											_edtSearch.selectAll();
										}
									}).show();
				}
			}
		}
		else
		{
			// Any other request code is the position from the uninstall action. getPackageInfo
			// throws NameNotFoundException once the package is gone, and then the search results
			// and the shared list drop the item.
			AppItem ai = (AppItem) getListAdapter().getItem(requestCode);

			// アプリが削除されたか確認
			try
			{
				getPackageManager().getPackageInfo(ai.PackageName, 0);
			}
			catch (NameNotFoundException e)
			{
				// Removing the item from both lists keeps it out of later refreshes as well as the
				// current results.
				_itemSearch.remove(ai);
				_itemOriginal.remove(ai);
				_adapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Filters in place by clearing _itemSearch and re-adding each source item that is not hidden
	 * and whose lowercased name contains the lowercased search text. For example, "Ma" keeps
	 * "Maps" and "Gmail" but not "Camera".
	 */
	private void refreshList()
	{
		if (_itemOriginal != null)
		{
			int textLength = _edtSearch.getText().length();
			_itemSearch.clear();
			for (int i = 0; i < _itemOriginal.size(); i++)
			{
				if (_itemOriginal.get(i).IsHidden == false)
				{
					// Names shorter than the search text cannot contain it, so they are skipped
					// before the string comparison.
					if (textLength <= _itemOriginal.get(i).Name.length())
					{
						if (_itemOriginal.get(i).Name.toLowerCase().contains(_edtSearch
								.getText().toString().toLowerCase()))
						{
							_itemSearch.add(_itemOriginal.get(i));
						}
					}
				}
			}
		}

		// The adapter is created once over _itemSearch, and later calls only notify it, which is
		// why the list is refilled rather than replaced.
		if (_adapter == null)
		{
			_adapter = new AppListAdapter(this, R.layout.listitem, _itemSearch);
			this.setListAdapter(_adapter);
		}
		_adapter.notifyDataSetChanged();
	}
}
