/*
 * Callback taking the position of an item to delete.
 */
package com.melrotro.microclassroom.activity;

public interface DeleteImage {
	void delete(int position);
}
