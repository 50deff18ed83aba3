/*
 * Keeps app-wide state in the Application object so every screen shares it: the installed package
 * infos, the list items, the items read from the database, and the item chosen for a market or QR
 * action.
 */
package net.melrarix.android.appadviser;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.ArrayList;

/**
 * 전체적으로 사용하는 객체 저장
 */
public class AppAdviserApp extends Application {
	/**
	 * 설치된 전체 패키지 정보 객체 (PackageInfo)
	 */
	ArrayList<PackageInfo> _pkgList = null;
	
	/**
	 * ListView에 출력하기 위한 App VO객체
	 */
	ArrayList<AppItem>	_appItems = null;
	
	/**
	 * DB에서 읽어들인 객체
	 */
	ArrayList<AppItem>	_dbItems = null;
	
	/**
	 * Set by the list rows' market and QR buttons just before they call ListUtil.
	 */
	AppItem _selectedItem = null;
	
	public ArrayList<PackageInfo> getPkgList() {
		return _pkgList;
	}

	public void setPkgList(ArrayList<PackageInfo> pkgList) {
		_pkgList = pkgList;
	}

	public ArrayList<AppItem> getAppItems() {
		return _appItems;
	}

	public void setAppItems(ArrayList<AppItem> appItems) {
		_appItems = appItems;
	}

	public ArrayList<AppItem> getDbItems() {
		return _dbItems;
	}

	public void setDbItems(ArrayList<AppItem> dbItems) {
		_dbItems = dbItems;
	}
	
	public AppItem getSelectedItem() {
		return _selectedItem;
	}

	public void setSelectedItem(AppItem item) {
		_selectedItem = item;
	}
	
	/**
	 * Each list is emptied before its reference is dropped, so any other holder of the same list
	 * object also sees it empty; the selected item is kept.
	 */
	public void clearObject() {
		Log.d("Melrarix", "clearObject()");
		if (_pkgList != null) {
			_pkgList.clear();
			_pkgList = null;
		}
		if (_appItems != null) {
			_appItems.clear();
			_appItems = null;
		}
		if (_dbItems != null) {
			_dbItems.clear();
			_dbItems = null;
		}
	}
}
