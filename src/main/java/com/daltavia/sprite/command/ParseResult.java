package com.daltavia.sprite.command;

/**
 * 解析指令结果
 */
public final class ParseResult {
  /**
   * 解析操作完成的偏移量
   */
  public long offset = -1;
}
