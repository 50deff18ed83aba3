/*
 * Lists the apps flagged as hidden in the application's shared AppItem list and lets the user
 * unhide, send, open or uninstall them, singly through a context menu or, in multi-select mode,
 * through the checked rows. onCreate filters the shared list into _itemHidden, which backs the
 * adapter, so row positions index it. Unhiding clears IsHidden and sets IsUpdated on the shared
 * objects, removes the items and closes the screen when none are left. onResume drops an item
 * whose package vanished after the market or uninstall action.
 */
package net.melrarix.android.appadviser;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class HiddenActivity extends ListActivity {

	/**
	 * Shared application list; null when the application holds none, in which case the screen
	 * starts empty.
	 */
	ArrayList<AppItem> _itemList = null;
	/**
	 * Hidden items in display order; indexes match list positions.
	 */
	ArrayList<AppItem> _itemHidden = null;
	boolean _isMultiMode;
	AppListAdapter _adapter;

	AppAdviserApp _app = null;

	LinearLayout _linearMulti = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hidden_layout);
		
		_linearMulti = (LinearLayout) findViewById(R.id.linearMulti);
		
		if (savedInstanceState != null && this.getLastNonConfigurationInstance() != null) {
			// Restores the multi-select mode kept by onRetainNonConfigurationInstance through a
			// configuration change. After the process was killed none is kept.
			_isMultiMode = (Boolean) this.getLastNonConfigurationInstance();
		}

		_app = (AppAdviserApp) this.getApplicationContext();
		_itemList = _app.getAppItems();

		// Holds references from _itemList, so flag changes are also seen through the application's
		// list. It stays empty when the process was killed, which leaves the application without a
		// list.
		_itemHidden = new ArrayList<AppItem>();
		for (int i = 0; _itemList != null && i < _itemList.size(); i++) {
			if (_itemList.get(i).IsHidden)
				_itemHidden.add(_itemList.get(i));
		}

		_adapter = new AppListAdapter(this, R.layout.listitem, _itemHidden);
		this.setListAdapter(_adapter);

		this.getListView().setItemsCanFocus(false);

		this.getListView().setOnCreateContextMenuListener(
				mCreateContextMenuListener);

		Button showButton = (Button) findViewById(R.id.btnShow);
		showButton.setOnClickListener(mClickListener);

		Button selectAllButton = (Button) findViewById(R.id.btnSelectAll);
		selectAllButton.setOnClickListener(mClickListener);

		Button selectNoneButton = (Button) findViewById(R.id.btnSelectNone);
		selectNoneButton.setOnClickListener(mClickListener);

		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(mClickListener);

		// Runs after the adapter is built and the mode restored, so panel, choice mode and adapter
		// agree.
		toggleMultiMode(_isMultiMode);
		this.refreshList();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return _isMultiMode;
	}

	@Override
	public void onBackPressed() {
		// Back first leaves multi-select mode; only a press outside it closes the screen.
		if (_isMultiMode) {
			toggleMultiMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// In multi-select mode the tap toggles the row check instead of sending.
		if (!_isMultiMode)
			ListUtil.sendAppLink(this, _itemHidden.get(position));
	}

	private void setAllItemChecked(boolean checked) {
		for (int i = 0; i < this.getListView().getCount(); i++) {
			this.getListView().setItemChecked(i, checked);
		}
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reset on each click; stays zero when no row is checked, which leads to the
			// nothing-checked toast.
			int cnt = 0;
			switch (v.getId()) {

			case R.id.btnSelectAll:
				setAllItemChecked(true);
				_adapter.notifyDataSetChanged();
				break;

			case R.id.btnSelectNone:
				setAllItemChecked(false);
				_adapter.notifyDataSetChanged();
				break;

			case R.id.btnCancel:
				setAllItemChecked(false);
				toggleMultiMode(false);
				break;

			case R.id.btnShow:
				AppItem item;
				SparseBooleanArray arr = HiddenActivity.this.getListView()
						.getCheckedItemPositions();
				// Only true entries count, since the array may also hold positions set to false.
				for (int i = 0; i < arr.size(); i++) {
					if (arr.valueAt(i) == true) {
						item = _itemHidden.get(arr.keyAt(i));
						item.IsHidden = false;
						item.IsUpdated = true;
						HiddenActivity.this.getListView().setItemChecked(
								arr.keyAt(i), false);
						cnt++;
					}
				}
				if (cnt < 1) {
					Toast.makeText(HiddenActivity.this, R.string.text_nochecked,
							Toast.LENGTH_SHORT).show();
					break;
				} else {
					// Items are removed only after all flags are set, so the checked positions
					// above still point at the right items; i-- re-reads the slot that a removal
					// shifted into.
					for (int i = 0; i < _itemHidden.size(); i++) {
						if (!_itemHidden.get(i).IsHidden) {
							_itemHidden.remove(i);
							i--;
						}
					}

					Toast.makeText(HiddenActivity.this, R.string.text_show,
							Toast.LENGTH_SHORT).show();
					_adapter.notifyDataSetChanged();

					// Closes the screen once no hidden item is left.
					if (_itemHidden.size() < 1)
						HiddenActivity.this.finish();
				}
				break;

			default:
				break;
			}

		}

	};

	final View.OnCreateContextMenuListener mCreateContextMenuListener = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			getMenuInflater().inflate(R.menu.list_contextmenu, menu);
			menu.setHeaderTitle("Context Menu");

			// Favorite and hide entries are hidden here, leaving show in their place.
			menu.findItem(R.id.itemAddFavorite).setVisible(false);
			menu.findItem(R.id.itemRemoveFavorite).setVisible(false);
			menu.findItem(R.id.itemHide).setVisible(false);
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// The position indexes the adapter, which is backed by _itemHidden.
		AppItem ai = (AppItem) this.getListAdapter().getItem(menuInfo.position);

		switch (item.getItemId()) {
		case R.id.itemSend:
			ListUtil.sendAppLink(HiddenActivity.this, ai);
			return true;
		case R.id.itemStart:
			ListUtil.startApp(HiddenActivity.this, ai);
			return true;
		case R.id.itemQR:
			ListUtil.showQRCode(HiddenActivity.this, ai);
			return true;
		case R.id.itemSendQR:
			ListUtil.sendQRCode(HiddenActivity.this, ai);
			return true;
		case R.id.itemShow:
			ai.IsHidden = false;
			ai.IsUpdated = true;
			// Removed by object, independent of positions.
			_itemHidden.remove(ai);
			Toast.makeText(HiddenActivity.this, R.string.text_show,
					Toast.LENGTH_SHORT).show();
			_adapter.notifyDataSetChanged();

			if (_itemHidden.size() < 1)
				HiddenActivity.this.finish();
			return true;
		case R.id.itemCopyLink:
			ListUtil.copyMarketLink(HiddenActivity.this, ai);
			return true;
		case R.id.itemMarket:
			// Stored so onResume can check whether the package still exists on return.
			_app.setSelectedItem(ai);
			ListUtil.moveToMarket(HiddenActivity.this, ai);
			return true;
		case R.id.itemUninstall:
			_app.setSelectedItem(ai);
			// ACTION_DELETE with a package: URI opens the system uninstall prompt for that
			// package.
			Uri packageUri = Uri.parse("package:" + ai.PackageName);
			Intent i = new Intent(Intent.ACTION_DELETE, packageUri);
			startActivity(i);
			return true;
		default:
			return false;
		}
	}

	private void refreshList() {

		// Removes items whose hidden flag was cleared on the shared objects since the list was
		// built, then re-applies the current mode.
		if (_itemList != null) {
			for (int i = 0; i < _itemList.size(); i++) {
				AppItem item = _itemList.get(i);
				if (!item.IsHidden && _itemHidden.contains(item))
					_itemHidden.remove(item);
			}
		}

		_adapter.setItemMode(_isMultiMode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_hidden, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuSort:
			String asc = getResources().getString(R.string.sort_asc);
			String desc = getResources().getString(R.string.sort_desc);
			CharSequence[] items = { asc, desc };
			new AlertDialog.Builder(HiddenActivity.this)
					.setTitle(R.string.sort_title)
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							sortApp(which);
						}

					}).show();
			return true;

		case R.id.mnuMulti:
			toggleMultiMode(true);
			return true;
		}

		return false;
	}

	@Override
	protected void onResume() {
		// A package the PackageManager no longer knows is removed from the shared list and from
		// this screen's list, and the selection is reset.
		if (_app.getSelectedItem() != null) {
			AppItem item = _app.getSelectedItem();
			try {
				// Throws NameNotFoundException when the package is no longer installed.
				this.getPackageManager().getPackageInfo(item.PackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				_itemList.remove(item);
				_itemHidden.remove(item);
				_app.setSelectedItem(null);
			}
		}
		this.refreshList();
		super.onResume();
	}

	final void sortApp(int sortType) {
		AppItemComparable comparator = new AppItemComparable();
		Collections.sort(_itemHidden, comparator);
		// The dialog passes 0 for ascending and 1 for descending, which reverses the ascending
		// sort.
		if (sortType == 1)
			Collections.reverse(_itemHidden);

		_adapter.setItemMode(_isMultiMode);
	}

	final void toggleMultiMode(boolean isMultiMode) {
		// The null check allows calls before the adapter exists.
		if (_adapter != null)
			_adapter.setItemMode(isMultiMode);
		_linearMulti.setVisibility(isMultiMode ? View.VISIBLE : View.GONE);
		getListView().setChoiceMode(
				isMultiMode ? ListView.CHOICE_MODE_MULTIPLE
						: ListView.CHOICE_MODE_NONE);
		// Recorded last; Back handling, row taps and configuration retention read it.
		_isMultiMode = isMultiMode;
	}
}
