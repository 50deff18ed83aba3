/*
 * Shows the installed non-system apps as a list whose names and icons a background thread fills
 * in, and lets the user send links, start, uninstall, mark favorite or hide them, one at a time or
 * in a multi-select mode. onCreate builds one placeholder row per package, in the same order as
 * _pkgList, and starts BackThread. The thread first takes rows cached in the database, then reads
 * the rest from PackageManager, and posts progress and redraw messages to mHandler on the UI
 * thread. When every row is loaded, the thread copies the rows into _itemOriginal, shares that
 * list through the application object, applies the favorite and hidden files, and has refreshList
 * drop the hidden rows. onDestroy stops the thread and writes the loaded rows to the database and
 * the favorite and hidden lists to external storage.
 */
package net.melrarix.android.appadviser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MelrarixAppAdviser extends ListActivity {

	private static final String TAG = "Melrarix";

	/**
	 * Written on the UI thread by onDestroy and read by the loader between steps, hence volatile.
	 */
	static volatile boolean _stopThread = false;
	/**
	 * Static, so it is shared by every instance of this screen; onCreate starts a thread only when
	 * this is null, and onDestroy sets it back to null.
	 */
	static BackThread _backThread = null;

	/**
	 * During loading, _itemList and _pkgList hold the same app at the same index; the loader reads
	 * both by one position.
	 */
	ArrayList<PackageInfo> _pkgList = null;
	/**
	 * The full row list, hidden rows included; stays null until the loader finishes, unless the
	 * application object already holds one.
	 */
	ArrayList<AppItem> _itemOriginal = null;
	ArrayList<AppItem> _itemList = null;
	ArrayList<AppItem> _listDB = null;

	AppListAdapter _appListAdapter = null;
	AppAdviserApp _app = null;
	LinearLayout _linearMulti = null;
	boolean _isMultiMode;

	/**
	 * Set by the loader thread once every row is loaded; it gates refreshList, the removal check
	 * in onResume and what onRetainNonConfigurationInstance keeps.
	 */
	boolean _isLoadCompleted;
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Only while loading: the next screen's loader indexes the list by _pkgList's positions,
		// which the rows leave once loading has ended (sorted, hidden rows dropped).
		if (!_isLoadCompleted)
			map.put("itemList", _itemList);

		return map;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
		
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.main);

		_linearMulti = (LinearLayout) findViewById(R.id.linearMulti);
		
		_app = (AppAdviserApp) this.getApplicationContext();
		_pkgList = _app.getPkgList();
		_itemOriginal = _app.getAppItems();
		_listDB = _app.getDbItems();
		
		if (_backThread == null) {
			Log.d(TAG, "Thread is null");
		}
		else {
			Log.d(TAG, "Thread is not null");
		}

		// 설치된 앱 정보를 읽음.
		if (savedInstanceState != null)
			restore();

		if (_pkgList == null) {
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			PackageManager pm = getPackageManager();
			_pkgList = new ArrayList<PackageInfo>(pm.getInstalledPackages(0));

			// 시스템 앱은 목록에서 제외한다.
			for (int i = 0; i < _pkgList.size(); ++i) {
				// After a removal the next package shifts into index i, so i is stepped back to
				// check it; for [sys, sys, user] both system entries go and user is kept.
				boolean isSystemApp = (_pkgList.get(i).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

				if (isSystemApp) {
					_pkgList.remove(i);
					--i;
				}
			}

			_app.setPkgList(_pkgList);
		}

		if (_itemList == null) {
			_itemList = new ArrayList<AppItem>();

			// 기본 아이콘 설정
			BitmapDrawable defaultIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.icon);

			for (PackageInfo pInfo : _pkgList) {
				AppItem mi = new AppItem();

				mi.PackageName = pInfo.packageName;
				mi.VersionCode = pInfo.versionCode;
				mi.Name = pInfo.packageName;
				mi.Icon = defaultIcon;

				_itemList.add(mi);
			}
		}

		// 화면 출력
		_appListAdapter = new AppListAdapter(this, R.layout.listitem, _itemList);
		// The adapter wraps _itemList itself, so changes the loader makes appear after mHandler's
		// message 0 calls notifyDataSetChanged.
		setListAdapter(_appListAdapter);

		getListView().setItemsCanFocus(false);
		getListView().setOnCreateContextMenuListener(mCreateContextMenuListener);
		
		// 버튼에 이벤트 추가
		Button btn = (Button) findViewById(R.id.btnSend);
		btn.setOnClickListener(mClickListener);
		
		btn = (Button) findViewById(R.id.btnFavorite);
		btn.setOnClickListener(mClickListener);
		
		btn = (Button) findViewById(R.id.btnHide);
		btn.setOnClickListener(mClickListener);
		
		btn = (Button) findViewById(R.id.btnSelectAll);
		btn.setOnClickListener(mClickListener);
		
		btn = (Button) findViewById(R.id.btnSelectNone);
		btn.setOnClickListener(mClickListener);
		
		btn = (Button) findViewById(R.id.btnCancel);
		btn.setOnClickListener(mClickListener);
		
		// 이전에 실행한 Thread로 부터의 결과 값을 가지고 있는다.
		if (_backThread == null) {
			// 백그라운드 Thread 생성 및 실행
			_backThread = new BackThread(mHandler);
			_backThread.setDaemon(true); // Setting it to Daemon thread!
			
			// Reset before starting, since an earlier onDestroy may have left it true and the new
			// loop would return at once.
			_stopThread = false;
			_backThread.start();
		}

		if (_backThread == null) {
			Log.d(TAG, "Thread is null 2");
		}
		else {
			Log.d(TAG, "Thread is not null 2");
		}

		
		MelrarixUpdateChecker.CheckUpdate(this);
	}

	private void refreshList() {
		int idx = 0;
		if (_isLoadCompleted && _itemOriginal != null) {
			// Drops the rows of apps that another screen removed from the shared list, e.g. after
			// an uninstall from the favorites or hidden screen.
			for (int i = _itemList.size() - 1; i >= 0; --i) {
				if (!_itemOriginal.contains(_itemList.get(i)))
					_itemList.remove(i);
			}

			// Walks _itemOriginal in order and keeps idx at the matching position in _itemList, so
			// a row that is shown again goes back to its old place: for original [A, B, C] and
			// rows [A, C], with B no longer hidden, A moves idx to 1, B is inserted at 1 and C
			// moves idx on.
			for (int i = 0; i < _itemOriginal.size(); ++i) {
				AppItem item = _itemOriginal.get(i);
				
				if (item.IsHidden && _itemList.contains(item)) {
					_itemList.remove(item);
					continue;
				}
				else if (!item.IsHidden && !_itemList.contains(item)) {
					_itemList.add(idx++, item);
					continue;
				}
				++idx;
			}
		}
		
		// Runs on every path, also before loading ends, when the row lists are left untouched.
		_appListAdapter.setItemMode(_isMultiMode);
	}

	@Override
	public void onBackPressed() {
		
		// Back first leaves multi-select mode; only a second press leaves the screen.
		if (_isMultiMode)
			toggleMultiMode(false);
		else
			super.onBackPressed(); 
	}

	private void setAllItemChecked(boolean isChecked) {
		for (int i = 0; i < getListView().getCount(); ++i) {
			getListView().setItemChecked(i, isChecked);
		}
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// In multi-select mode a tap only toggles the row's check, so no link is sent.
		if (!_isMultiMode)
			ListUtil.sendAppLink(this, _itemList.get(position));
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");

		// 추가/삭제된 앱 정보를 업데이트 해준다.
		// Waits until loading has ended, as refreshList does: until then the loader reads _itemList
		// and _pkgList by the same position, and a later resume removes the row.
		if (_isLoadCompleted && _app.getSelectedItem() != null) {
			// Throws NameNotFoundException when the package is gone, for example after the
			// uninstall started from the context menu, which stored the item as selected.
			try {
				getPackageManager().getPackageInfo(_app.getSelectedItem().PackageName, 0);
			}
			catch (PackageManager.NameNotFoundException e) {
				// 패키지가 삭제되었으므로 리스트에서 제거한다.
				if (_itemList != null)
					_itemList.remove(_app.getSelectedItem());
				
				if (_itemOriginal != null)
					_itemOriginal.remove(_app.getSelectedItem());
				
				// Cleared so the check runs only once per selection.
				_app.setSelectedItem(null);
			}
		}

		refreshList();

		super.onResume();
	}

	private void restore() {

		// The map always comes back, but it holds "itemList" only if loading was still running;
		// otherwise the lookup gives null and onCreate builds fresh placeholder rows.
		Object obj = this.getLastNonConfigurationInstance();

		if (obj != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> retainMap = ((HashMap<String, Object>) obj);
			_itemList = (ArrayList<AppItem>) retainMap.get("itemList");
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");

		// The loop checks _stopThread before and after each row, so the join usually returns well
		// before its 3000 ms limit; a stopped thread never sets _itemOriginal or _isLoadCompleted.
		if (_backThread != null) {
			if (_backThread.isAlive()) {
				_stopThread = true;
				try {
					_backThread.join(3000);
				} catch (InterruptedException e) {
				}
			}

			_backThread = null;
		}

		// Runs after the loader has been asked to stop, so it saves whatever rows were loaded by
		// then.
		saveAppList();

		_app.clearObject();

		super.onDestroy();
	}

	private void saveAppList() {

		// While loading, _itemOriginal is still null, so the partially loaded display list is
		// saved instead.
		ArrayList<AppItem> saveTarget = _itemOriginal;
		if (_itemOriginal == null) {
			Log.d(TAG, "saveFromList");
			saveTarget = _itemList;
		}
		else {
			Log.d(TAG, "saveFromOriginal");
		}

		DbAdapter dbAdapter = new DbAdapter(this).open(true);

		// DB에 저장
		dbAdapter.getDB().beginTransaction();
		
		try {
			Log.d(TAG, "saveTarget.size() : " + String.valueOf(saveTarget.size()));
			// Rows not yet loaded are skipped; new rows are inserted, known rows are written only
			// when marked updated, and unchanged rows cost no write.
			for (int i=0; i < saveTarget.size(); ++i) {
				AppItem item = saveTarget.get(i);

				if (item.LoadCompleted) {
					Log.d(TAG, "LoadCompleted ? " + item.PackageName);
					if (!item.IsExistInDB) {
						dbAdapter.createApp(item);
					} else if (item.IsUpdated) {
						dbAdapter.updateApp(item);
					}
				}
				else {
					Log.d(TAG, "Not LoadCompleted ? " + item.PackageName);
				}
			}
			dbAdapter.getDB().setTransactionSuccessful();
			Log.d(TAG, "Successful");
		}
		catch (Exception ex) {
			Log.d(TAG, String.valueOf(ex.getMessage()));
		}
		finally {
			dbAdapter.getDB().endTransaction();
		}

		dbAdapter.close();

		// 즐겨찾기 목록을 파일로 저장한다.
		saveFavoriteList();

		// 숨김 목록을 파일로 저장한다.
		saveHiddenList();
	}

	private void saveFavoriteList() {
		// Until loading completes there is no full list, so the file on storage is left as it was.
		if (_itemOriginal == null)
			return;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String defaultFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("edtPrefDefaultFolder", "Melrarix App Adviser");
			
			String strExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
			// With the default preference this is "<external storage>/Melrarix App
			// Adviser/favorites.xml".
			String fname = strExternal + "/" + defaultFolder + "/favorites.xml";
			List<AppItem> itemList = new ArrayList<AppItem>();
			for (int i = 0; i < _itemOriginal.size(); ++i) {
				AppItem item = _itemOriginal.get(i);
				if (item.IsFavorite)
					itemList.add(item);
			}
	
			try {
				DomAppItemParser.writeXml(itemList, fname);
			} catch (Exception e) {
			}
		}
	}

	private void saveHiddenList() {
		if (_itemOriginal == null)
			return;

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String defaultFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("edtPrefDefaultFolder", "Melrarix App Adviser");

			String strExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
			String fname = strExternal + "/" + defaultFolder + "/hiddens.xml";
			List<AppItem> itemList = new ArrayList<AppItem>();
			for (int i = 0; i < _itemOriginal.size(); ++i) {
				AppItem item = _itemOriginal.get(i);
				if (item.IsHidden)
					itemList.add(item);
			}
	
			try {
				DomAppItemParser.writeXml(itemList, fname);
			} catch (Exception e) {
			}
		}
	}

	private void getFavoriteList() {
		
		if (_itemOriginal == null)
			return;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String defaultFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("edtPrefDefaultFolder", "Melrarix App Adviser");

			String strExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			File folder = new File(strExternal + "/" + defaultFolder);
			// Creates the folder here so the save in onDestroy has a place to write.
			folder.mkdirs();
			
			String fname = strExternal + "/" + defaultFolder + "/favorites.xml";

			try {
				List<String> list = DomAppItemParser.parse(fname);
				
				if (list != null) {
					for (int i = 0; i < list.size(); ++i) {
						
						for (int j = 0; j < _itemOriginal.size(); ++j) {
							
							// Package names match case-insensitively; IsUpdated is set only on a
							// real change, so saveAppList rewrites only the rows that changed.
							if (list.get(i).equalsIgnoreCase(_itemOriginal.get(j).PackageName)) {
								if (!_itemOriginal.get(j).IsFavorite) {
									_itemOriginal.get(j).IsFavorite = true;
									_itemOriginal.get(j).IsUpdated = true;
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	private void getHiddenList() {
		
		if (_itemOriginal == null)
			return;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String defaultFolder = PreferenceManager.getDefaultSharedPreferences(this).getString("edtPrefDefaultFolder", "Melrarix App Adviser");

			String strExternal = Environment.getExternalStorageDirectory().getAbsolutePath();
			File folder = new File(strExternal + "/" + defaultFolder);
			folder.mkdirs();

			String fname = strExternal + "/" + defaultFolder + "/hiddens.xml";
			
			try {
				List<String> list = DomAppItemParser.parse(fname);
				
				if (list != null) {
					for (int i = 0; i < list.size(); ++i) {
						
						for (int j = 0; j < _itemOriginal.size(); ++j) {
							
							if (list.get(i).equalsIgnoreCase(_itemOriginal.get(j).PackageName)) {
								if (!_itemOriginal.get(j).IsHidden) {
									_itemOriginal.get(j).IsHidden = true;
									// run reads the favorites first and the hidden file second, so
									// an app listed in both ends up hidden and not a favorite.
									_itemOriginal.get(j).IsFavorite = false;
									_itemOriginal.get(j).IsUpdated = true;
								}
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// 목록 데이터가 없을때는 비활성화 한다.
		boolean enabled = true;
		// The list-based menu items stay disabled until a full list exists; sortApp, for one,
		// sorts _itemOriginal and needs it non-null.
		if (_itemOriginal == null)
			enabled = false;
		
		MenuItem mi = menu.findItem(R.id.mnuSearch);
		mi.setEnabled(enabled);
		mi = menu.findItem(R.id.mnuSort);
		mi.setEnabled(enabled);
		mi = menu.findItem(R.id.mnuFavorite);
		mi.setEnabled(enabled);
		mi = menu.findItem(R.id.mnuShowHidden);
		mi.setEnabled(enabled);
		mi = menu.findItem(R.id.mnuMulti);
		mi.setEnabled(enabled);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			case R.id.mnuFavorite:
				showFavorite();
				return true;
			case R.id.mnuSearch:
				showSearch();
				return true;
			case R.id.mnuSort:
				
				{
					String asc = getResources().getString(R.string.sort_asc);
					String desc = getResources().getString(R.string.sort_desc);
					
					final CharSequence[] sortType = {asc, desc };
	
					// The chosen index goes to sortApp: 0 sorts ascending, 1 sorts and then
					// reverses.
					new AlertDialog.Builder(this).setTitle(R.string.sort_title).setItems(sortType, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							sortApp(which);
						}
					}).show();
				}
				return true;
			case R.id.mnuShowHidden:
				showHidden();
				return true;
			case R.id.mnuMulti:
				toggleMultiMode(true);
				return true;
			case R.id.mnuSettings:
				{
					Intent intent = new Intent(getBaseContext(), Preferences.class);
					startActivity(intent);
				}
				return true;
			case R.id.mnuUpdatehistory:
				MelrarixUpdateChecker.ShowUpdate(this);
				return true;
			case R.id.mnuHelp:
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-help.example/guide"));
				startActivity(i);
				return true;

		}

		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row comes from the adapter at the long-pressed position, so it matches what is on
		// screen.
		AppItem ai = (AppItem) getListAdapter().getItem(info.position);

		switch (item.getItemId()) {
			case R.id.itemSend:
				ListUtil.sendAppLink(this, ai);
				return true;
			case R.id.itemAddFavorite:
				ai.IsFavorite = true;
				ai.IsUpdated = true;
				_appListAdapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.text_favorite_add, Toast.LENGTH_SHORT).show();
				return true;
			case R.id.itemRemoveFavorite:
				ai.IsFavorite = false;
				ai.IsUpdated = true;
				_appListAdapter.notifyDataSetChanged();
				Toast.makeText(this, R.string.text_favorite_remove, Toast.LENGTH_SHORT).show();
				return true;
			case R.id.itemStart:
				ListUtil.startApp(this, ai);
				return true;
			case R.id.itemQR:
				ListUtil.showQRCode(this, ai);
				return true;
			case R.id.itemSendQR:
				ListUtil.sendQRCode(this, ai);
				return true;
			case R.id.itemMarket:
				// Stored so onResume can check whether the package still exists when the user
				// comes back.
				_app.setSelectedItem(ai);
				ListUtil.moveToMarket(this, ai);
				return true;
			case R.id.itemUninstall:
				_app.setSelectedItem(ai);
				Uri packageUri = Uri.parse("package:" + ai.PackageName);
				Intent i = new Intent(Intent.ACTION_DELETE, packageUri);
				startActivity(i);
				return true;
			case R.id.itemCopyLink:
				ListUtil.copyMarketLink(this, ai);
				return true;
			case R.id.itemHide:
				// The row leaves the list through refreshList, which acts only after loading has
				// ended.
				ai.IsHidden = true;
				ai.IsFavorite = false;
				ai.IsUpdated = true;
				refreshList();
				Toast.makeText(this, R.string.text_hide, Toast.LENGTH_SHORT).show();
				return true;
		}

		return false;
	}

	final void sortApp(int sortType) {

		AppItemComparable comparer = new AppItemComparable();
		Collections.sort(_itemOriginal, comparer);

		// Skipped when both names refer to one list, since sorting again is wasted and a second
		// reverse would undo the descending order.
		if (_itemOriginal != _itemList)
			Collections.sort(_itemList, comparer);

		// 역순정렬
		if (sortType == 1) {
			Collections.reverse(_itemOriginal);

			if (_itemOriginal != _itemList)
				Collections.reverse(_itemList);
		}

		_appListAdapter.notifyDataSetChanged();
	}

	final void showSearch() {
		Intent i = new Intent(this, SearchActivity.class);
		startActivity(i);
	}

	final void showFavorite() {
		Intent i = new Intent(this, FavoriteActivity.class);
		startActivity(i);
	}

	final void showHidden() {
		Intent i = new Intent(this, HiddenActivity.class);
		startActivity(i);
	}

	final void toggleMultiMode(boolean isMode) {

		_appListAdapter.setItemMode(isMode);
		_linearMulti.setVisibility(isMode ? View.VISIBLE : View.GONE);
		
		// Multiple choice lets the list keep the checks that the buttons read through
		// getCheckedItemPositions.
		getListView().setChoiceMode(isMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		_isMultiMode = isMode;
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			int cnt = 0;
			switch (v.getId()) {
				case R.id.btnSend:
					ArrayList<AppItem> items = new ArrayList<AppItem>();
					// Holds only positions whose state was changed; an entry can be false after
					// unchecking, so valueAt is tested and keyAt gives the row in _itemList.
					SparseBooleanArray arr = getListView().getCheckedItemPositions();
					for (int i=0; i < arr.size(); ++i) {
						if (arr.valueAt(i)) {
							AppItem item = _itemList.get(arr.keyAt(i));
							items.add(item);
							cnt++;
						}
					}

					if (cnt < 1) {
						Toast.makeText(MelrarixAppAdviser.this, R.string.text_nochecked, Toast.LENGTH_SHORT).show();
						return;
					}

					ListUtil.sendAppLinks(MelrarixAppAdviser.this, items);
					break;
	
				case R.id.btnFavorite:
					arr = getListView().getCheckedItemPositions();
					for (int i=0; i < arr.size(); ++i) {
						if (arr.valueAt(i)) {
							AppItem item = _itemList.get(arr.keyAt(i));
							item.IsFavorite = true;
							item.IsUpdated = true;
							cnt++;
						}
					}

					if (cnt < 1) {
						Toast.makeText(MelrarixAppAdviser.this, R.string.text_nochecked, Toast.LENGTH_SHORT).show();
						return;
					}
					
					Toast.makeText(MelrarixAppAdviser.this, R.string.text_favorite_add, Toast.LENGTH_SHORT).show();
					_appListAdapter.notifyDataSetChanged();
					break;
	
				case R.id.btnHide:
					arr = getListView().getCheckedItemPositions();
					for (int i=0; i < arr.size(); ++i) {
						if (arr.valueAt(i)) {
							AppItem item = _itemList.get(arr.keyAt(i));
							item.IsFavorite = false;
							item.IsHidden = true;
							item.IsUpdated = true;
							cnt++;
						}
					}

					if (cnt < 1) {
						Toast.makeText(MelrarixAppAdviser.this, R.string.text_nochecked, Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Choices are cleared before rows are removed; otherwise the checks would stay
					// on the positions and land on the rows that move up.
					getListView().clearChoices();
					Toast.makeText(MelrarixAppAdviser.this, R.string.text_hide, Toast.LENGTH_SHORT).show();
					refreshList();
					break;
					
				case R.id.btnSelectAll:
					setAllItemChecked(true);
					_appListAdapter.notifyDataSetChanged();
					break;
					
				case R.id.btnSelectNone:
					setAllItemChecked(false);
					_appListAdapter.notifyDataSetChanged();
					break;
					
				case R.id.btnCancel:
					setAllItemChecked(false);
					toggleMultiMode(false);
					break;
			}
		}
	};

	final View.OnCreateContextMenuListener mCreateContextMenuListener = new View.OnCreateContextMenuListener() { 
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.list_contextmenu, menu);
			menu.setHeaderTitle("Context Menu");
			
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			AppItem ai = (AppItem) getListAdapter().getItem(acmi.position);
			MenuItem mi = menu.findItem(R.id.itemAddFavorite);
			// Exactly one of add and remove favorite is shown, chosen by the row's current state.
			mi.setVisible(!ai.IsFavorite);
			
			mi = menu.findItem(R.id.itemRemoveFavorite);
			mi.setVisible(ai.IsFavorite);
			
			mi = menu.findItem(R.id.itemShow);
			mi.setVisible(false);
		}
	};

	/**
	 * Built during construction of the activity on the main thread, so messages from BackThread
	 * are handled there: 0 redraws, 1 and 2 show and hide the progress bar, 3 runs refreshList, 4
	 * sets progress.
	 */
	final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == 0) { // Update View Message

				if (_appListAdapter != null)
					_appListAdapter.notifyDataSetChanged();
			} else if (msg.what == 1 || msg.what == 2) {
				setProgressBarVisibility(msg.what == 1);
			}
			else if (msg.what == 3) {
				refreshList();
			}
			else if (msg.what == 4) {
				// The window progress runs 0 to 10000 while arg1 is a percent, so 25 becomes 2500.
				setProgress(msg.arg1 * 100);
			}
		}
	};

	class BackThread extends Thread {

		/**
		 * Counts rows marked loaded, from the database match and from LoadAppInfo; the main loop
		 * runs until it reaches the package count.
		 */
		int _totalCnt = 0;
		Handler _handler = null;
		
		public BackThread(Handler handler) {
			_handler = handler;
		}
		
		public void setHandler(Handler handler) {
			this._handler = handler;
			// Shows the progress bar through the newly set handler.
			_handler.sendEmptyMessage(1);
		}
		
		public void run() {
			
			DbAdapter dbAdapter = new DbAdapter(MelrarixAppAdviser.this).open(false);
			
			Log.d(TAG, "inTransaction() : " + String.valueOf(dbAdapter.getDB().inTransaction()));
			Log.d(TAG, "isDbLockedByCurrentThread() : " + String.valueOf(dbAdapter.getDB().isDbLockedByCurrentThread()));
			Log.d(TAG, "isDbLockedByOtherThreads() : " + String.valueOf(dbAdapter.getDB().isDbLockedByOtherThreads()));
			Log.d(TAG, "isOpen() : " + String.valueOf(dbAdapter.getDB().isOpen()));
				
			// The database is read only once per application object; later runs reuse the cached
			// list.
			if (_listDB == null) {
				Log.d(TAG, "Load Database");
				_listDB = dbAdapter.getAllApps();
				
				AppAdviserApp app = (AppAdviserApp) MelrarixAppAdviser.this.getApplicationContext(); 
				app.setDbItems(_listDB);
			}
			
			Log.d(TAG, "Database Count : " + String.valueOf(_listDB.size()));

			dbAdapter.getDB().beginTransaction();
			
			try {
				for (int i = 0; i < _listDB.size(); ++i) {

					// DB에서 저장된 목록중 삭제된 목록을 DB에서도 삭제
					boolean bFind = false;
					for (int j = 0; j < _pkgList.size(); ++j) {
						// A database row counts only when both package name and version code
						// match; a row for version 3 of an app now at version 4 finds no match and
						// is deleted.
						if (_listDB.get(i).PackageName.equals(_pkgList.get(j).packageName) && _listDB.get(i).VersionCode == _pkgList.get(j).versionCode) {
							// Replaces the placeholder at the package's index, keeping _itemList
							// aligned with _pkgList.
							_itemList.set(j, _listDB.get(i));
							_itemList.get(j).LoadCompleted = true;
							_totalCnt++;

							bFind = true;
							break;
						}
					}

					if (!bFind) {
						dbAdapter.deleteApp(_listDB.get(i).PackageName);
					}
				}
				
				dbAdapter.getDB().setTransactionSuccessful();
			}
			finally {
				dbAdapter.getDB().endTransaction();
			}

			dbAdapter.close();

			Log.d(TAG, "Database load completed.");

			// Redraws so the rows taken from the database show before the slower PackageManager
			// pass starts.
			_handler.sendEmptyMessage(0);

			PackageManager pm = MelrarixAppAdviser.this.getPackageManager();

			int pos = 0, prevPos = -1;

			_handler.sendEmptyMessage(1);

			Log.d(TAG, "Total Cnt : " + String.valueOf(_totalCnt));

			// 화면에 보이는 항목부터 앱 정보를 읽는다.
			while (_totalCnt < _pkgList.size()) {

				// The first pass, and any scroll, restart at the first visible row; otherwise the
				// position moves one step. With 50 packages and row 20 on top, it visits 20 to 49,
				// then 0 to 19.
				if (prevPos != getListView().getFirstVisiblePosition()) {
					pos = getListView().getFirstVisiblePosition();
					prevPos = pos;
				}
				else
					++pos;

				AppItem item = _itemList.get(pos);

				if (_stopThread)
					return;

				if (!item.LoadCompleted) {
					LoadAppInfo(pos, pm);
					_handler.sendEmptyMessage(0);

					Message msg = new Message();
					msg.what = 4;
					// An integer percent of rows loaded, for example 12 of 48 gives 25.
					msg.arg1 = (int) (((double) _totalCnt / _pkgList.size()) * 100);
					_handler.sendMessage(msg);
				}

				if (_stopThread)
					return;

				// After the last index the next step wraps to 0. Items before the visible range are
				// reached that way, until _totalCnt equals the package count.
				if (pos == (_pkgList.size() - 1))
					pos = -1;

				Log.d(TAG, String.valueOf(pos));

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}

			// When the application object already holds a list, it is refilled in place rather
			// than replaced, so every holder of that list sees the new rows.
			if (_itemOriginal == null)
				_itemOriginal = new ArrayList<AppItem>(_itemList);
			else {
				_itemOriginal.clear();
				_itemOriginal.addAll(_itemList);
			}

			_app.setAppItems(_itemOriginal);

			// Set before the files are read, so the refreshList run by message 3 drops the rows
			// just marked hidden; message 2 then hides the progress bar.
			_isLoadCompleted = true;

			getFavoriteList();
			getHiddenList();
			_handler.sendEmptyMessage(3);

			_handler.sendEmptyMessage(2);
		}

		private boolean LoadAppInfo(int pos, PackageManager pm) {

			// Uses the same index in _itemList and _pkgList; an already loaded row returns false
			// and is not counted twice.
			AppItem item = _itemList.get(pos);

			if (item.LoadCompleted)
				return false;

			PackageInfo pi = _pkgList.get(pos);

			item.Name = pm.getApplicationLabel(pi.applicationInfo).toString();
			BitmapDrawable bd = AppItem.bitmapIcon(pm.getApplicationIcon(pi.applicationInfo));
			// Every icon is scaled to 76 by 76 pixels without filtering, whatever size the package
			// supplies.
			item.Icon = new BitmapDrawable(Bitmap.createScaledBitmap(bd.getBitmap(), 76, 76, false));
			item.LoadCompleted = true;

			_totalCnt++;

			return true;
		}
	}
}
