/*
 * Holds a category's id, name and total, all Strings, and can travel between Android components as
 * a Parcelable. writeToParcel writes the three fields, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order.
 */
package com.melrotro.microclassroom.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {

	private String id;
	private String name;
	private String total;

	public Category() {
	}

	/**
	 * Reads id, name, total in exactly the order writeToParcel wrote them; reordering either side
	 * swaps values silently.
	 */
	protected Category(Parcel in) {
		id = in.readString();
		name = in.readString();
		total = in.readString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTotal() {
		return total;
	}

	public void setTotal(String total) {
		this.total = total;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(total);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
