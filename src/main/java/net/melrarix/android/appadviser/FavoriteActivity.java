/*
 * Shows the apps marked as favorite in the application's shared AppItem list and lets the user act
 * on them one at a time or, in multi-select mode, on the checked rows. onCreate filters the shared
 * list into _itemFav, which backs the AppListAdapter, so list positions index _itemFav directly.
 * Actions change flags on the shared AppItem objects, set IsUpdated, drop the affected items from
 * _itemFav and close the screen once it is empty. Before uninstall or market actions the item is
 * stored on the application, and onResume checks whether that package still exists.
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

public class FavoriteActivity extends ListActivity {

	/**
	 * The application's list, shared with other screens; null when the application holds none.
	 */
	ArrayList<AppItem> _itemList = null;
	/**
	 * Favorites only, in on-screen order, so list positions index it.
	 */
	ArrayList<AppItem> _itemFav = null;

	AppListAdapter _adapter;
	/**
	 * Panel holding the multi-select buttons, shown only in multi-select mode.
	 */
	LinearLayout _linearMulti = null;

	boolean _isMultiMode;
	AppAdviserApp _app = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorite_layout);
		
		_linearMulti = (LinearLayout) findViewById(R.id.linearMulti);
		
		if (savedInstanceState != null && this.getLastNonConfigurationInstance() != null) {
			// Restores the multi-select mode kept through a configuration change by
			// onRetainNonConfigurationInstance. After the process was killed none is kept.
			_isMultiMode = (Boolean) this.getLastNonConfigurationInstance();
		}

		_app = (AppAdviserApp) this.getApplicationContext();
		_itemList = _app.getAppItems();

		// Holds the same AppItem references as _itemList, so flag changes made here are also seen
		// through the application's list. It stays empty when the process was killed, which
		// leaves the application without a list.
		_itemFav = new ArrayList<AppItem>();
		for (int i = 0; _itemList != null && i < _itemList.size(); i++) {
			if (_itemList.get(i).IsFavorite)
				_itemFav.add(_itemList.get(i));
		}

		_adapter = new AppListAdapter(this, R.layout.listitem, _itemFav);
		this.setListAdapter(_adapter);

		// Lets the rows themselves take clicks rather than any focusable views inside them.
		this.getListView().setItemsCanFocus(false);

		this.getListView().setOnCreateContextMenuListener(
				mCreateContextMenuListener);

		Button sendButton = (Button) findViewById(R.id.btnSend);
		sendButton.setOnClickListener(mClickListener);

		Button favoriteButton = (Button) findViewById(R.id.btnFavorite);
		favoriteButton.setOnClickListener(mClickListener);

		Button hideButton = (Button) findViewById(R.id.btnHide);
		hideButton.setOnClickListener(mClickListener);

		Button selectAllButton = (Button) findViewById(R.id.btnSelectAll);
		selectAllButton.setOnClickListener(mClickListener);

		Button selectNoneButton = (Button) findViewById(R.id.btnSelectNone);
		selectNoneButton.setOnClickListener(mClickListener);

		Button cancelButton = (Button) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(mClickListener);
		
		// Runs after the adapter exists and after _isMultiMode was restored, so panel visibility,
		// choice mode and adapter mode all match the restored state.
		toggleMultiMode(_isMultiMode);
		this.refreshList();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Boxed as a Boolean and read back in onCreate after a configuration change.
		return _isMultiMode;
	}

	@Override
	public void onBackPressed() {
		// In multi-select mode Back only leaves that mode; a second press closes the screen.
		if (_isMultiMode) {
			toggleMultiMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// In multi-select mode a tap only toggles the row's check through the list's choice mode.
		if (!_isMultiMode)
			ListUtil.sendAppLink(this, _itemFav.get(position));
		
	}

	private void setAllItemChecked(boolean checked) {
		// Walks every row position, not just the visible ones, since getCount covers the whole
		// adapter.
		for (int i = 0; i < this.getListView().getCount(); i++) {
			this.getListView().setItemChecked(i, checked);
		}
	}

	View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Counts the checked rows acted on; zero makes an action show the nothing-checked
			// toast instead.
			int cnt = 0;
			switch (v.getId()) {
			case R.id.btnSend:
				AppItem item;
				ArrayList<AppItem> items = new ArrayList<AppItem>();
				SparseBooleanArray arr = FavoriteActivity.this.getListView()
						.getCheckedItemPositions();
				// The array can hold positions whose value is false, so only true entries count.
				for (int i = 0; i < arr.size(); i++) {
					if (arr.valueAt(i) == true) {
						item = _itemFav.get(arr.keyAt(i));
						items.add(item);
						cnt++;
					}
				}
				if (cnt < 1) {
					Toast.makeText(FavoriteActivity.this,
							R.string.text_nochecked, Toast.LENGTH_SHORT).show();
					break;
				} else {
					ListUtil.sendAppLinks(
							FavoriteActivity.this, items);
				}
				break;

			case R.id.btnFavorite:
				arr = FavoriteActivity.this.getListView()
						.getCheckedItemPositions();
				// Flags are changed first while positions still match _itemFav; removing items
				// inside this loop would shift later positions onto the wrong items.
				for (int i = 0; i < arr.size(); i++) {
					if (arr.valueAt(i) == true) {
						item = _itemFav.get(arr.keyAt(i));
						item.IsFavorite = false;
						item.IsUpdated = true;
						FavoriteActivity.this.getListView()
								.setItemChecked(arr.keyAt(i), false);
						cnt++;
					}
				}
				if (cnt < 1) {
					Toast.makeText(FavoriteActivity.this,
							R.string.text_nochecked, Toast.LENGTH_SHORT).show();
					break;
				} else {
					// Removes every item whose favorite flag is now false; i-- keeps the next item
					// from being skipped after a shift. For [A fav, B not, C not], B is removed at
					// 1, i falls back to 0 then rises to 1, where C now sits and is removed too.
					for(int i = 0; i < _itemFav.size(); i++){
						if(!_itemFav.get(i).IsFavorite){
							_itemFav.remove(i);
							i--;
						}
					}
					
					Toast.makeText(FavoriteActivity.this,
							R.string.text_favorite_remove, Toast.LENGTH_SHORT)
							.show();
					_adapter.notifyDataSetChanged();
					
					// Leaving the screen when nothing is left avoids showing an empty list.
					if(_itemFav.size() < 1)
						FavoriteActivity.this.finish();
				}
				break;
				
			case R.id.btnHide:
				arr = FavoriteActivity.this.getListView()
						.getCheckedItemPositions();
				for (int i = 0; i < arr.size(); i++) {
					if (arr.valueAt(i) == true) {
						item = _itemFav.get(arr.keyAt(i));
						item.IsFavorite = false;
						// Hiding also clears the favorite flag, so the same sweep below removes
						// hidden items.
						item.IsHidden = true;
						item.IsUpdated = true;
						FavoriteActivity.this.getListView()
								.setItemChecked(arr.keyAt(i), false);
						cnt++;
					}
				}
				if (cnt < 1) {
					Toast.makeText(FavoriteActivity.this,
							R.string.text_nochecked, Toast.LENGTH_SHORT).show();
					break;
				} else {
					for(int i = 0; i < _itemFav.size(); i++){
						if(!_itemFav.get(i).IsFavorite){
							_itemFav.remove(i);
							i--;
						}
					}
					
					Toast.makeText(FavoriteActivity.this,
							R.string.text_hide, Toast.LENGTH_SHORT)
							.show();
					_adapter.notifyDataSetChanged();
					
					if(_itemFav.size() < 1)
						FavoriteActivity.this.finish();
				}
				break;
				
			case R.id.btnSelectAll:
				setAllItemChecked(true);
				_adapter.notifyDataSetChanged();
				break;
				
			case R.id.btnSelectNone:
				setAllItemChecked(false);
				_adapter.notifyDataSetChanged();
				break;

			case R.id.btnCancel:
				// Unchecks before leaving so no stale checks remain when multi-select mode is
				// entered again.
				setAllItemChecked(false);
				toggleMultiMode(false);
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
			
			// Hides the add-to-favorites and show entries; the remaining entries are dispatched in
			// onContextItemSelected.
			menu.findItem(R.id.itemAddFavorite).setVisible(false);
			menu.findItem(R.id.itemShow).setVisible(false);
		}
	};

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position is the long-pressed row's index in the adapter, which is backed by
		// _itemFav.
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		AppItem ai = (AppItem) this.getListAdapter().getItem(
				menuInfo.position);

		switch (item.getItemId()) {
		case R.id.itemSend:
			ListUtil.sendAppLink(FavoriteActivity.this, ai);
			return true;
		case R.id.itemRemoveFavorite:
			ai.IsFavorite = false;
			ai.IsUpdated = true;
			// Removes by object, so it does not depend on positions after earlier removals.
			_itemFav.remove(ai);
			_adapter.notifyDataSetChanged();
			Toast.makeText(FavoriteActivity.this,
					R.string.text_favorite_remove, Toast.LENGTH_SHORT).show();
			
			if(_itemFav.size() < 1)
				FavoriteActivity.this.finish();
			return true;
		case R.id.itemHide:
			ai.IsHidden = true;
			ai.IsFavorite = false;
			ai.IsUpdated = true;
			_itemFav.remove(ai);
			_adapter.notifyDataSetChanged();
			Toast.makeText(FavoriteActivity.this,
					R.string.text_hide, Toast.LENGTH_SHORT).show();
			
			if(_itemFav.size() < 1)
				FavoriteActivity.this.finish();
			return true;
		case R.id.itemCopyLink:
			ListUtil.copyMarketLink(FavoriteActivity.this, ai);
			return true;
		case R.id.itemQR:
			ListUtil.showQRCode(FavoriteActivity.this, ai);
			return true;
		case R.id.itemSendQR:
			ListUtil.sendQRCode(FavoriteActivity.this, ai);
			return true;
		case R.id.itemMarket:
			// Remembers the item so onResume can drop it if its package is gone on return.
			_app.setSelectedItem(ai);
			ListUtil.moveToMarket(FavoriteActivity.this, ai);
			return true;
		case R.id.itemUninstall:
			_app.setSelectedItem(ai);
			// The package: URI names the package for the system uninstall screen started by
			// ACTION_DELETE.
			Uri packageUri = Uri.parse("package:" + ai.PackageName);
			Intent i = new Intent(Intent.ACTION_DELETE, packageUri);
			startActivity(i);
			return true;
		case R.id.itemStart:
			ListUtil.startApp(FavoriteActivity.this, ai);
			return true;
		default:
			return false;
		}
	}

	private void refreshList() {

		// Drops items whose favorite flag is now false on the shared objects, so flag changes made
		// since the list was built are reflected.
		if (_itemList != null) {
			for (int i = 0; i < _itemList.size(); i++) {
				AppItem item = _itemList.get(i);
				if (!item.IsFavorite && _itemFav.contains(item))
					_itemFav.remove(item);
			}
		}

		// Then re-applies the current mode to the adapter.
		_adapter.setItemMode(_isMultiMode);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_favorite, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuSort:
			String asc = getResources().getString(R.string.sort_asc);
			String desc = getResources().getString(R.string.sort_desc);
			// Index 0 is ascending and 1 descending; the dialog passes the chosen index to
			// sortApp.
			CharSequence[] items = {asc, desc};
			new AlertDialog.Builder(FavoriteActivity.this)
					.setTitle(R.string.sort_title).setItems(items, new DialogInterface.OnClickListener(){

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
		// If the remembered package is no longer installed, it is removed from the shared list and
		// from this screen's list, and the selection is cleared.
		if (_app.getSelectedItem() != null) {
			AppItem item = _app.getSelectedItem();
			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which is the only case that changes the lists.
				this.getPackageManager().getPackageInfo(item.PackageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
				_itemList.remove(item);
				_itemFav.remove(item);
				_app.setSelectedItem(null);
			}
		}
		// Runs after the removal so the list reflects both the install check and any flag changes.
		this.refreshList();
		super.onResume();
	}

	final void sortApp(int sortType) {
		AppItemComparable comparator = new AppItemComparable();
		// Sorts ascending with AppItemComparable; descending is made by reversing, so items that
		// compare equal come out in reverse of their ascending order.
		Collections.sort(_itemFav, comparator);
		if (sortType == 1)
			Collections.reverse(_itemFav);

		_adapter.setItemMode(_isMultiMode);
	}
	
	final void toggleMultiMode(boolean isMultiMode){
		if(_adapter != null)
			_adapter.setItemMode(isMultiMode);
		_linearMulti.setVisibility(isMultiMode ? View.VISIBLE : View.GONE);
		getListView().setChoiceMode(isMultiMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		// Stored last; onBackPressed, onListItemClick and onRetainNonConfigurationInstance read
		// it.
		_isMultiMode = isMultiMode;
	}
}
