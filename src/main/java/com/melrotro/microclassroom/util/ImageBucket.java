/*
 * Plain holder for one image folder: its name, its images, and a count set separately from the
 * list.
 */
package com.melrotro.microclassroom.util;

import com.melrotro.microclassroom.bean.ImageItem;

import java.util.List;

public class ImageBucket {
	public int count = 0;// 图片的数量
	public String bucketName;// 文件夹的名称
	public List<ImageItem> imageList;// 图片的文件夹中的图集
}
