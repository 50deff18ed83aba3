package net.melrarix.android.appadviser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * App VO 객체
 *
 */
class AppItem implements Parcelable {
	/**
	 * 패키지 이름 (안드로이드 유일 ID)
	 */
	String PackageName;
	int VersionCode;
	
	/**
	 * 어플리케이션 이름
	 */
	String Name;
	
	/**
	 * 패키지 사이즈
	 */
	long PackageSize;
	
	/**
	 * 아이콘 이미지
	 */
	BitmapDrawable Icon;
	
	/**
	 * 로딩이 완료 되었는지 (image 포함)
	 */
	boolean LoadCompleted;
	
	/**
	 * QR Code 이미지
	 */
	Bitmap QRCode;
	
	/**
	 * 단축 URL
	 */
	String UrlShorten;
	
	/**
	 * 즐겨찾기 여부
	 */
	boolean IsFavorite;
	
	/**
	 * DB 에 존재 하는지 여부
	 */
	boolean IsExistInDB;
	
	/**
	 * DB 업데이트 여부
	 */
	boolean IsUpdated;
	
	/**
	 * 목록에서 숨긴 항목 여부
	 */
	boolean IsHidden;
	
	/**
	 * A bitmap icon as it is; any other, such as an adaptive or vector icon, drawn on a 76x76
	 * bitmap, the size of the list's icons.
	 */
	static BitmapDrawable bitmapIcon(Drawable icon) {
		if (icon instanceof BitmapDrawable)
			return (BitmapDrawable) icon;
		Bitmap bitmap = Bitmap.createBitmap(76, 76, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, 76, 76);
		icon.draw(new Canvas(bitmap));
		return new BitmapDrawable(bitmap);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match createFromParcel exactly; the trailing numbers give the read
		// position of each value.
		dest.writeString(PackageName);	// 0
		dest.writeInt(VersionCode);	// 1
		dest.writeString(Name);			// 2
		// Icon must be set: its bitmap is always written and read back without a presence flag.
		Icon.getBitmap().writeToParcel(dest, 0);	// 3
		dest.writeInt(LoadCompleted ? 1 : 0);		// 4
		// A 1 or 0 before the optional QR bitmap tells the reader whether a bitmap follows.
		if (QRCode != null) {
			dest.writeInt(1);						// 5
			QRCode.writeToParcel(dest, 0);			// 6
		} else {
			dest.writeInt(0);						// 5
		}
		dest.writeString(UrlShorten);			// 7
		dest.writeInt(IsFavorite ? 1 : 0);		// 8
		dest.writeInt(IsExistInDB ? 1 : 0);		// 9
		dest.writeInt(IsUpdated ? 1 : 0);		// 10
		dest.writeInt(IsHidden ? 1 : 0);		// 11
	}
	
	public static final Parcelable.Creator<AppItem> CREATOR = new Parcelable.Creator<AppItem>() {
		@Override
		public AppItem[] newArray(int size) {
			return new AppItem[size];
		}
		
		@Override
		public AppItem createFromParcel(Parcel source) {
			AppItem item = new AppItem();
			item.PackageName  = source.readString();
			item.VersionCode  = source.readInt();
			item.Name = source.readString();
			item.Icon = new BitmapDrawable(Bitmap.CREATOR.createFromParcel(source));
			// Booleans travel as 0 or 1 ints; any positive value reads back as true.
			item.LoadCompleted = source.readInt() > 0;
			int hasQrBitmap = source.readInt();
			if (hasQrBitmap > 0) {
				item.QRCode = Bitmap.CREATOR.createFromParcel(source);
			}
			item.UrlShorten = source.readString();
			item.IsFavorite = source.readInt() > 0;
			item.IsExistInDB = source.readInt() > 0;
			item.IsUpdated = source.readInt() > 0;
			item.IsHidden = source.readInt() > 0;
			
			return item;
		}
	};
}
