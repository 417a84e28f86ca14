/*
 * Describes how a popup is shown: its kind (standard or modal), its transition, whether it is
 * centered, has a close box or starts visible, plus a radio group name and a path. Two static
 * parsers turn string codes into the enums and return null for anything they don't know, so both
 * enum fields may be null. The object crosses a Parcel, where each enum goes through
 * MIBUtils.checkAndWriteEnum, and readFromParcel reads it back as a presence byte followed by the
 * constant's name.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavex.svenbenny.mibkit.utils.MIBUtils;

public class PopupInfo implements Parcelable {

	/**
	 * "0" gives STANDARD and "1" gives MODAL; null or any other string gives null. Ignoring case
	 * has no effect on these digit codes.
	 */
	public static PopupType getPopupTypeFromString(String popupType) {
		if (popupType != null) {
			if (popupType.equalsIgnoreCase("0")) {
				return PopupType.STANDARD;
			} else if (popupType.equalsIgnoreCase("1")) {
				return PopupType.MODAL;
			}
		}
		return null;
	}

	/**
	 * Matches without regard to case, so "Zoom" gives ZOOM, while an unknown word such as "slide",
	 * or null, gives null.
	 */
	public static PopupTransitionType getPopupTransitionTypeFromString(String popupTransitionType) {
		if (popupTransitionType != null) {
			if (popupTransitionType.equalsIgnoreCase("default")) {
				return PopupTransitionType.DEFAULT;
			} else if (popupTransitionType.equalsIgnoreCase("none")) {
				return PopupTransitionType.NONE;
			} else if (popupTransitionType.equalsIgnoreCase("zoom")) {
				return PopupTransitionType.ZOOM;
			} else if (popupTransitionType.equalsIgnoreCase("flip")) {
				return PopupTransitionType.FLIP;
			}
		}
		return null;
	}

	public enum PopupType {
		STANDARD,
		MODAL
	}

	public enum PopupTransitionType {
		DEFAULT,
		NONE,
		ZOOM,
		FLIP
	}

	private PopupType mPopupType = null;
	private PopupTransitionType mPopupTransitionType = null;
	private boolean mCentered = false;
	private boolean mCloseBoxEnabled = false;
	private boolean mInitiallyVisible = false;
	private String mRadioGroup = null;
	private String mPath;

	public PopupInfo() {
	}

	public PopupType getPopupType() {
		return mPopupType;
	}

	public void setPopupType(PopupType popupType) {
		this.mPopupType = popupType;
	}

	public PopupTransitionType getPopupTransitionType() {
		return mPopupTransitionType;
	}

	public void setPopupTransitionType(PopupTransitionType popupTransitionType) {
		this.mPopupTransitionType = popupTransitionType;
	}

	public boolean isCentered() {
		return mCentered;
	}

	public void setCentered(boolean centered) {
		this.mCentered = centered;
	}

	public boolean isCloseBoxEnabled() {
		return mCloseBoxEnabled;
	}

	public void setCloseBoxEnabled(boolean closeBoxEnabled) {
		this.mCloseBoxEnabled = closeBoxEnabled;
	}

	public boolean isInitiallyVisible() {
		return mInitiallyVisible;
	}

	public void setInitiallyVisible(boolean initiallyVisible) {
		this.mInitiallyVisible = initiallyVisible;
	}

	public String getRadioGroup()
	{
		return mRadioGroup;
	}

	public void setRadioGroup(String radioGroup)
	{
		this.mRadioGroup = radioGroup;
	}

	public String getPath()
	{
		return mPath;
	}

	public void setPath(String path)
	{
		this.mPath = path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The enum layout here has to match what readFromParcel expects: one byte that is above 0
		// when a value is present, and after it the constant's name.
		MIBUtils.checkAndWriteEnum(mPopupType, dest);
		MIBUtils.checkAndWriteEnum(mPopupTransitionType, dest);
		dest.writeByte(mCentered ? (byte) 1 : (byte) 0);
		dest.writeByte(mCloseBoxEnabled ? (byte) 1 : (byte) 0);
		dest.writeByte(mInitiallyVisible ? (byte) 1 : (byte) 0);
		dest.writeString(mRadioGroup);
		dest.writeString(mPath);
	}


	public static final Parcelable.Creator<PopupInfo> CREATOR = new Parcelable.Creator<PopupInfo>() {
		@Override
		public PopupInfo createFromParcel(Parcel source) {
			return new PopupInfo(source);
		}

		@Override
		public PopupInfo[] newArray(int size) {
			return new PopupInfo[size];
		}
	};

	private void readFromParcel(Parcel source) {
		// The presence byte is read before the name, since the condition is evaluated first.
		// valueOf throws IllegalArgumentException if the name is not a constant of the enum.
		mPopupType = source.readByte() > 0 ? PopupType.valueOf(source.readString()) : null;
		mPopupTransitionType = source.readByte() > 0 ? PopupTransitionType.valueOf(source.readString()) : null;
		mCentered = source.readByte() > 0;
		mCloseBoxEnabled = source.readByte() > 0;
		mInitiallyVisible = source.readByte() > 0;
		// The strings are read in the same order writeToParcel wrote them, radio group first and
		// path second.
		mRadioGroup = source.readString();
		mPath = source.readString();
	}

	private PopupInfo(Parcel source) {
		readFromParcel(source);
	}
}
