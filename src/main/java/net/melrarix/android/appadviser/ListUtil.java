/*
 * Launches, opens, links and shares installed apps by package name: it starts an app, opens or
 * copies its market page, sends app links, and shows, saves or sends QR images. Each public entry
 * point except moveToMarket stores the caller's context in a shared static field. It then either
 * posts a message at once or starts a daemon worker thread that fills in the item's short URL or
 * QR bitmap and posts the same message when done. One static handler does all the UI work by
 * message code, and saving chains codes 4, 5 and 6 through dialogs.
 */
package net.melrarix.android.appadviser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ListUtil {
	/**
	 * Holds the context of the most recent call; the handler and both worker threads read it, so a
	 * call from another screen replaces the context used for messages still pending.
	 */
	static Context _context=null;
	
	public static void startApp(Context context,AppItem item)
	{
		_context=context;
		
		// Asking to start this app itself returns without doing anything.
		if(context.getApplicationInfo().packageName.equals(item.PackageName))return;

		
		// A package without a launcher activity has no launch intent, and nothing is started.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(item.PackageName);
		if (intent != null) context.startActivity(intent);
	}
	public static void sendAppLink(Context context,AppItem item)
	{
		_context=context;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
		boolean useUS=pref.getBoolean("chkPrefUseURLShorten",true);
		ArrayList<AppItem> items=new ArrayList<AppItem>();
		items.add(item);
		// Only the worker thread is needed when shortening is on (the default) and no short URL is
		// cached; otherwise message 3 is posted at once with arg1 0 for single mode, and arg2
		// tells the handler whether to use the cached short URL or the plain market link.
		if( (useUS && item.UrlShorten==null))
		{
			// Passing false keeps single mode, so the handler takes the subject from the
			// single-message preference.
			sendAppLinks(context,items,false);
		}
		else
		{
			Message msg = new Message();
			msg.what =3;
			msg.arg1=0;
			msg.arg2=(useUS?1:0);
			msg.obj=items;
			mHandler.sendMessage(msg);
		}
	}
	public static void sendAppLinks(Context context,ArrayList<AppItem> items)
	{
		// Group mode makes the handler take the subject from the multi-message preference instead.
		sendAppLinks(context,items,true);
	}
	static void sendAppLinks(Context context,ArrayList<AppItem> items,boolean isGroupMode)
	{
		_context=context;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
		boolean useUS=pref.getBoolean("chkPrefUseURLShorten",true);
		boolean isNeed=false;
		if(useUS)
		{
			// The scan stops at the first item without a short URL; that one item sends the whole
			// list through the worker, which recomputes every item. An empty list posts message 3
			// directly and yields an empty text.
			for (int i=0; i<items.size(); i++) {
				if(items.get(i).UrlShorten==null)
				{
					isNeed=true;
					break;
				}
			}
		}
		if(isNeed)
		{
			// This progress dialog is dismissed by the handler when message 3 arrives.
			MelrarixProgressDialog.show(context, "", "", true, true, null);
			UrlShortenThread thread = new UrlShortenThread(isGroupMode,items);
			thread.setDaemon(true);
			thread.start();
		}
		else
		{
			Message msg = new Message();
			msg.what =3;
			msg.arg1=(isGroupMode?1:0);
			msg.arg2=(useUS?1:0);
			msg.obj=items;
			mHandler.sendMessage(msg);
		}
	}
	public static final void sendQRCode(Context context,AppItem item)
	{
		_context=context;
		
		// The QR bitmap is cached on the item, so only a missing one needs the network and a
		// worker thread; code 7 makes the handler send the image rather than show it.
		if(item.QRCode==null)
		{
			if(MelrarixNetworkInfo.IsAnyAvailable(context)==false)
			{
				Toast.makeText(context, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
			}
			else
			{
				MelrarixProgressDialog.show(context, "", "", true, true, null);
				QRCodeThread thread = new QRCodeThread(item,7);
				thread.setDaemon(true);
				thread.start();
			}
		}
		else
		{
			Message msg = new Message();
			msg.what =7;
			msg.obj=item;
			mHandler.sendMessage(msg);
		}
	}
	public static final void moveToMarket(Context context,AppItem item)
	{
		// Unlike the other entry points, this does not update the shared context.
		String strUri="market://details?id="+item.PackageName;
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
		context.startActivity(intent);
	}
	public static final void showQRCode(Context context,AppItem item)
	{
		_context=context;
		
		if(item.QRCode==null)
		{
			if(MelrarixNetworkInfo.IsAnyAvailable(context)==false)
			{
				Toast.makeText(context, R.string.network_not_connected, Toast.LENGTH_SHORT).show();
			}
			else
			{
				MelrarixProgressDialog.show(context, "", "", true, true, null);
				QRCodeThread thread = new QRCodeThread(item,4);
				thread.setDaemon(true);
				thread.start();
			}
		}
		else
		{
			Message msg = new Message();
			msg.what =4;
			msg.obj=item;
			mHandler.sendMessage(msg);
		}
	}
	public static final void copyMarketLink(Context context,AppItem item)
	{
		_context=context;
		String strUri="market://details?id="+item.PackageName;
		ClipboardManager cm =(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The android.text clipboard manager stores plain text only.
		cm.setText(strUri);
		Toast.makeText(context, R.string.copylink_success, Toast.LENGTH_SHORT).show();
	}
	// 3: send links, 4: show QR code, 5: ask image name, 6: save QR image, 7: send QR image
	final static Handler mHandler = new Handler() {
		// Worker threads post here, so the dialogs, toasts and activity starts below run on the
		// thread the handler is bound to, not on the workers.
		public void handleMessage(Message msg) {
			// Preferences are read through the shared context, so an entry point must have set it
			// before any message is delivered.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(_context);
			if (msg.what == 3) {
				MelrarixProgressDialog.dismissDialog();
				@SuppressWarnings("unchecked")
				ArrayList<AppItem> selItems = (ArrayList<AppItem>)msg.obj;
				boolean isGroupMode=msg.arg1>0;
				boolean useUS=msg.arg2>0;
				Resources res=_context.getResources();
				String advMsg;
				if(isGroupMode)
				{
					advMsg=pref.getString("edtPrefMultiMsg",res.getString(R.string.advice_message));
				}
				else				
				{
					advMsg=pref.getString("edtPrefSingleMsg",res.getString(R.string.advice_message));
				}
				String message="";
				String strAppName = res.getString(R.string.advice_appname);
				String strMLink = res.getString(R.string.advice_marketlink);
				String tmp;
				// With two apps A and B and shortening off, the text is the app-name label, A, a
				// newline, the link label and A's market link, then a blank line, then the same
				// for B; the separator goes only between entries.
				for (int i=0; i<selItems.size(); i++) {
					if(useUS==false)
					{
						tmp="market://details?id="+selItems.get(i).PackageName;
					}
					else
					{
						// With shortening on this relies on UrlShorten being set, either by the
						// worker or by an earlier call that cached it.
						tmp=selItems.get(i).UrlShorten;
					}
					tmp =strAppName+" "+ selItems.get(i).Name+"\n"+strMLink+" "+tmp;
					if(i!=selItems.size()-1)tmp+="\n\n";
					message+=tmp;
				}

				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_SUBJECT, advMsg);
				i.putExtra(Intent.EXTRA_TEXT, message);
				_context.startActivity(Intent.createChooser(i, res.getString(R.string.send_app_url)));
			}else if (msg.what == 4) {
				MelrarixProgressDialog.dismissDialog();
				final AppItem item = (AppItem)msg.obj;
				ImageView iv = new ImageView(_context);
				iv.setImageBitmap(item.QRCode);
				new AlertDialog.Builder(_context)
				.setView(iv)
				.setMessage(item.Name)
				.setTitle("QR Code")
				.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Save does not write anything yet; it posts message 5 so the file-name
						// prompt opens as a new dialog.
						Message msg = new Message();
						msg.obj = item;
						msg.what = 5;
						mHandler.sendMessage(msg);
					}
				})
				.setNegativeButton(R.string.button_close, null)
				.show();
			} else if (msg.what == 5) {
				final AppItem item = (AppItem)msg.obj;
				String prefStr=pref.getString("edtPrefQRPrefix", "QR_");
				final EditText input = new EditText(_context);
				// With the default prefix "QR_" and an app named Notes, the suggested name is
				// "QR_Notes.PNG".
				input.setText(prefStr+item.Name+".PNG");
				new AlertDialog.Builder(_context)
				.setView(input)
				.setTitle(R.string.title_input_imagename)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("item", item);
						map.put("fileName", input.getText().toString());
						
						Message msg = new Message();
						msg.obj = map;
						msg.what = 6;
						mHandler.sendMessage(msg);
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();
			} else if (msg.what == 6) {
				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>)msg.obj;
				final AppItem item = (AppItem)map.get("item");
				String fileName = (String)map.get("fileName");

				// The folder is taken relative to the external storage root below.
				final String folderPath=pref.getString("edtPrefDefaultFolder", "Melrarix App Adviser");

				String ess = Environment.getExternalStorageState();
				// Saving is only tried when external storage is mounted; otherwise only the error
				// toast is shown.
				if (ess.equals(Environment.MEDIA_MOUNTED))
				{
					String sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath(); 
					// The check ignores case: "a.png" is kept as typed, while "a" becomes "a.PNG".
					if(!fileName.toUpperCase().endsWith(".PNG")) fileName+=".PNG";
					File appDirectory = new File(sdCardPath+"/"+folderPath);
					// If the folder cannot be created, opening the stream fails and the error
					// toast is shown.
					appDirectory.mkdirs();
					final File file = new File(appDirectory,fileName);
					// An existing file is overwritten only after the user confirms; Cancel leaves
					// it unchanged.
					if(file.exists())
					{
						new AlertDialog.Builder(_context)
						.setMessage(R.string.confirm_overwrite_image)
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
								FileOutputStream out=null;
								try {
									out = new FileOutputStream(file);
									item.QRCode.compress(Bitmap.CompressFormat.PNG, 100, out);
									// The media scan lets gallery apps see the newly written file.
									MelrarixMediaScanner.StartMediaScan(_context);
									Toast.makeText(_context, R.string.message_save_qrcode, Toast.LENGTH_SHORT).show();
								} catch (FileNotFoundException e) {
									Toast.makeText(_context, R.string.error_save_qrcode, Toast.LENGTH_SHORT).show();
								}finally{
									try {out.close();} catch (Exception e) {}
								}
							}
						})
						.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int whichButton) {
							}
						})
						.show();	
					}
					else
					{
						FileOutputStream out=null;
						try {
							out = new FileOutputStream(file);
							item.QRCode.compress(Bitmap.CompressFormat.PNG, 100, out);
							MelrarixMediaScanner.StartMediaScan(_context);
							Toast.makeText(_context, R.string.message_save_qrcode, Toast.LENGTH_SHORT).show();
						} catch (FileNotFoundException e) {
							Toast.makeText(_context, R.string.error_save_qrcode, Toast.LENGTH_SHORT).show();
						}finally{
							try {out.close();} catch (Exception e) {}
						}
					}
				}
				else
				{
					Toast.makeText(_context, R.string.error_save_qrcode, Toast.LENGTH_SHORT).show();
				}
			
			} else if (msg.what ==7) {
				MelrarixProgressDialog.dismissDialog();
				final AppItem item = (AppItem)msg.obj;

				Intent intent = new Intent(Intent.ACTION_SEND);
				// insertImage adds the bitmap to the media store and returns a content URI string,
				// which becomes the stream attached to the share.
				Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(_context.getContentResolver(), item.QRCode, "QRImage", null));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/png"); 
				
				Resources res=_context.getResources();
				String advMsg=pref.getString("edtPrefSingleMsg",res.getString(R.string.advice_message));
				String message="";
				String strAppName = res.getString(R.string.advice_appname);
				String strMLink = res.getString(R.string.advice_marketlink);
				String tmp;
				// Unlike message 3, this ignores the shortening preference: a cached short URL is
				// used when present, else the market link.
				if(item.UrlShorten!=null)
				{
					tmp =item.UrlShorten;
				}
				else
				{
					tmp ="market://details?id="+item.PackageName;
				}
				message =strAppName+" "+ item.Name+"\n"+strMLink+" "+tmp+" ";
				intent.putExtra(Intent.EXTRA_SUBJECT, advMsg);
				intent.putExtra(Intent.EXTRA_TEXT, message);
				_context.startActivity(Intent.createChooser(intent, res.getString(R.string.contextmenu_sendqr)));
			}
		}
	};
	
	/**
	 * Does the work behind message 3 off the handler's thread: it fills in missing names and
	 * icons, sets each item's short URL, then posts message 3.
	 */
	static final class UrlShortenThread extends Thread {
		private boolean _isGroupMode=false;
		private ArrayList<AppItem> _items;
		
		public UrlShortenThread(boolean isGroupMode,ArrayList<AppItem> items) {
			_isGroupMode=isGroupMode;
			_items=items;
		}

		public void run() {
			String strUri;
			for (int i=0; i<_items.size(); i++) {
				AppItem item = _items.get(i);
				// Items not fully loaded get their label and icon from the package manager; if the
				// package is not installed they keep their current values.
				if(!item.LoadCompleted)
				{
					PackageManager pm = _context.getPackageManager();
					PackageInfo pi=null;
					try
					{
						pi = pm.getPackageInfo(item.PackageName, 0);
					} catch (PackageManager.NameNotFoundException e)
					{
						e.printStackTrace();
					}
					if(pi!=null)
					{
						item.Name = pm.getApplicationLabel(pi.applicationInfo).toString();
						item.Icon = AppItem.bitmapIcon(pm.getApplicationIcon(pi.applicationInfo));
					}
				}
				strUri="http://redirect.example/share?uri=market://details?id="+item.PackageName;
				// Network is checked per item. Without it, the long redirect address is stored as
				// UrlShorten and IsUpdated is left unchanged, and because the field is then
				// non-null, later calls treat it as cached and do not shorten again.
				if(MelrarixNetworkInfo.IsAnyAvailable(_context)){
					item.UrlShorten=TinyUrlFactory.CreateShortUrl(strUri);
					item.IsUpdated=true;
				}
				else
				{
					item.UrlShorten=strUri;
				}
			}
			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = _isGroupMode?1:0;
			// arg2 1 makes the handler use UrlShorten for every item, so it cannot fall back to
			// the market link.
			msg.arg2 = 1;
			msg.obj = _items;
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * Builds the QR bitmap off the handler's thread; the stored code picks 4 to show the image or
	 * 7 to send it.
	 */
	static final class QRCodeThread extends Thread {
		private AppItem _item;
		private int _what;
		public QRCodeThread(AppItem item,int what) {
			_item=item;
			_what=what;
		}
		public void run() {
			String strUri="market://details?id="+_item.PackageName;
			// The 300 by 300 image encodes the market link and stays on the item, so later show or
			// send calls skip this thread.
			_item.QRCode=QRCodeFactory.loadQRImage(strUri, 300, 300);
			Message msg = new Message();
			msg.obj = _item;
			msg.what = _what;
			mHandler.sendMessage(msg);
		}
	}
}
