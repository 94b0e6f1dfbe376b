package com.daltavia.sprite.contacts;

import java.util.Iterator;

/**
 * interface for parse a stream as object
 * 
 */
public interface RecordReader extends java.lang.Iterable, Iterator {

    int getCount();

}
