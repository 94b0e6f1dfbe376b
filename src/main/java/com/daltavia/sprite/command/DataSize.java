/*
 * How many text messages, contacts and call logs ProduceData inserts for each size it is given.
 */
package com.daltavia.sprite.command;

public enum DataSize {
  SMALL(10, 10, 10), NORMAL(100, 100, 100), LARGE(1000, 1000, 1000);

  public final int smsCount;
  public final int contactCount;
  public final int callLogCount;

  DataSize(int smsCount, int contactCount, int callLogCount) {
    this.smsCount = smsCount;
    this.contactCount = contactCount;
    this.callLogCount = callLogCount;
  }
}
