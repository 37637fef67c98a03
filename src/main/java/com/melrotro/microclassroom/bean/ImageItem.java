package com.melrotro.microclassroom.bean;

/**
 * An image of a local album bucket (element type of util.ImageBucket.imageList).
 */
public class ImageItem {
}
