package com.daltavia.sprite.contacts;

import java.util.Iterator;

/**
 * interface for parse a stream as object
 * 
 */
public interface RecordReader<T> extends java.lang.Iterable<T>, Iterator<T> {

    int getCount();

}
