/*
 * Binds a list of AppItem to list rows, showing the icon, name, package name and favorite mark.
 * Each bind reads two preferences that decide whether the market and QR buttons appear. Either
 * button stores the item as selected in AppAdviserApp, then hands it to ListUtil. setItemMode
 * switches to multi mode, which hides both buttons and shows a checkbox mirroring the ListView's
 * checked state.
 */
package net.melrarix.android.appadviser;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

/**
 * APP List Adapter
 *
 */
class AppListAdapter extends BaseAdapter {
	Context _context;
	List<AppItem>	_arSrc;
	int				_layout;
	LayoutInflater	_inflater;
	/**
	 * While true, rows show a checkbox instead of the market and QR buttons.
	 */
	boolean			_isMultiMode;
	
	public AppListAdapter(Context context, int layout, List<AppItem> arSrc) {
		_context = context;
		_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_arSrc = arSrc;
		_layout = layout;
	}
	
	public void setItemMode(boolean multi) {
		_isMultiMode = multi;
		// Rebinds the visible rows so the mode change appears at once.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return _arSrc.size();
	}
	
	@Override
	public AppItem getItem(int position) {
		return _arSrc.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift whenever the list changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Reuses a recycled row when given one; inflating with the parent but not attaching gives
		// the row its layout params.
		if (v == null) {
			v = _inflater.inflate(_layout, parent, false);
		}
		
		final AppItem item = _arSrc.get(position);
		
		// Preferences are read on every bind, both defaulting to true, so a changed setting shows
		// on the next bind.
		SharedPreferences pref;
		pref = PreferenceManager.getDefaultSharedPreferences(_context);
		boolean showQRBtn = pref.getBoolean("chkPrefShowQRBtn", true);
		boolean showMarketBtn = pref.getBoolean("chkPrefShowMarketBtn", true);

		ImageView img = (ImageView)v.findViewById(R.id.imgIcon);
		img.setImageDrawable(item.Icon);
		
		TextView txt = (TextView)v.findViewById(R.id.textName);
		txt.setText(item.Name);
		
		txt = (TextView)v.findViewById(R.id.textPkg);
		txt.setText(item.PackageName);
		
		img = (ImageView)v.findViewById(R.id.imgFav);
		img.setVisibility(item.IsFavorite ? View.VISIBLE : View.GONE);
		
		// Visibility and listener are set in both branches, so a recycled row keeps nothing from
		// its previous item.
		Button btn = (Button)v.findViewById(R.id.imgBtnChk);
		if (showMarketBtn && !_isMultiMode) {
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppAdviserApp app = (AppAdviserApp)_context.getApplicationContext();
					app.setSelectedItem(item);
					ListUtil.moveToMarket(_context, item);
				}
			});
		} else {
			btn.setVisibility(View.GONE);
		}
		
		btn = (Button)v.findViewById(R.id.imgBtnQR);
		if (showQRBtn && !_isMultiMode) {
			btn.setVisibility(View.VISIBLE);
			// Copying the current params keeps the button's size but replaces any rule left from a
			// recycled row. With the market button hidden, QR sits at the right edge; otherwise it
			// sits left of the market button.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(btn.getLayoutParams());
			if (!showMarketBtn) {
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			} else {
				params.addRule(RelativeLayout.LEFT_OF, R.id.imgBtnChk);
			}
			btn.setLayoutParams(params);
			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AppAdviserApp app = (AppAdviserApp)_context.getApplicationContext();
					app.setSelectedItem(item);
					ListUtil.showQRCode(_context, item);
				}
			});
		} else {
			btn.setVisibility(View.GONE);
		}
		
		CheckBox chkBox = (CheckBox)v.findViewById(R.id.chkItem);
		if (_isMultiMode) {
			chkBox.setVisibility(View.VISIBLE);
			// Assumes the parent is a ListView and copies its checked state for this position.
			chkBox.setChecked(((ListView)parent).isItemChecked(position));
			// Making the box neither focusable nor clickable lets taps reach the row, so the
			// ListView toggles the check.
			chkBox.setFocusable(false);
			chkBox.setClickable(false);
		} else {
			chkBox.setVisibility(View.GONE);
		}
		
		return v;
	}
}
