/*
 * CallRecord holds one call-log entry: number, timestamp, duration, type, status, cached name,
 * subscription and note. Two records count as equal when they share a number and timestamp, which
 * lets collections spot repeated entries.
 */
package com.daltavia.sprite.contact;

import android.text.format.DateFormat;

import java.util.Date;

/**
 * 通话记录数据结构定义
 */
public final class CallRecord
{
  private int status;
  private int type;
  private int subscription;
  private long date;
  private long duration;
  private String cachedName;
  private String number;
  private String note;

  public CallRecord(String number, long date, long duration, int type, int status, String cachedName, int subscription, String note){
    this.number = number;
    this.date = date;
    this.duration = duration;
    this.type = type;
    this.status = status;
    this.cachedName = cachedName;
    this.subscription = subscription;
    this.note = note;
  }

  public final String getNumber(){
    return number;
  }

  public final long getDate(){
    return date;
  }

  public final long getDuration(){
    return duration;
  }

  public final int getType(){
    return type;
  }

  public final int getStatus(){
    return status;
  }

  public final String getCachedName(){
    return cachedName;
  }

  public final int getSubscription(){
    return subscription;
  }

  public final String getNote(){
    return note;
  }

  public final boolean equals(Object obj){
    if ((obj instanceof CallRecord)){
      CallRecord record = (CallRecord)obj;
      // A null number equals only another null number, and date must match exactly; the other
      // fields are ignored.
      return (number == null ? record.number == null : number.equals(record.number)) && (date == record.date);
    }
    return false;
  }

  public final int hashCode(){
    int i = 17;
    i = i * 37 + (number == null ? 0 : number.hashCode());
    // Mixes in number and only the upper 32 bits of date. Records that differ only in their low
    // date bits share a hash, which is allowed because equals still separates them.
    return i * 37 + (int)(date >> 32);
  }

  public final String toString(){
    // Formats date with Android's DateFormat as month/day/two-digit year, 12-hour time and an
    // am/pm marker, followed by ":" and the number.
    return DateFormat.format("MM/dd/yy h:mmaa", new Date(date)) + ":" + number;
  }
}
