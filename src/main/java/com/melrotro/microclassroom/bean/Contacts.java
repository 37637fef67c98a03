/*
 * Read-only contact record (name, identity, email, telephone, picName) that exists to cross Parcel
 * boundaries. There are no setters and the only constructor takes a Parcel, so outside this
 * package and its subclasses an instance comes only from CREATOR.createFromParcel, and its fields
 * keep the values read.
 */
package com.melrotro.microclassroom.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Contacts implements Parcelable {

	private String name;
	private String identity;
	private String email;
	private String telephone;
	private String picName;

	/**
	 * Field order here must match writeToParcel, which writes name, identity, email, telephone,
	 * picName.
	 */
	protected Contacts(Parcel in) {
		name = in.readString();
		identity = in.readString();
		email = in.readString();
		telephone = in.readString();
		picName = in.readString();
	}

	public String getName() {
		return name;
	}

	public String getIdentity() {
		return identity;
	}

	public String getEmail() {
		return email;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getPicName() {
		return picName;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(identity);
		dest.writeString(email);
		dest.writeString(telephone);
		dest.writeString(picName);
	}

	public static final Parcelable.Creator<Contacts> CREATOR = new Parcelable.Creator<Contacts>() {
		@Override
		public Contacts createFromParcel(Parcel in) {
			return new Contacts(in);
		}

		@Override
		public Contacts[] newArray(int size) {
			return new Contacts[size];
		}
	};
}
