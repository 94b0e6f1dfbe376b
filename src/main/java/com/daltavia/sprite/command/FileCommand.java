/*
 * Base for commands that carry a file: the parser sets size and MD5 sum, and setData takes the
 * file's bytes.
 */
package com.daltavia.sprite.command;

/**
 * 带有文件操作的指令
 */
public abstract class FileCommand extends ClientCommand {

  public FileCommand(int commandId) {
    super(commandId);
  }

  /**
   * 设置文件大小
   */
  public abstract void setSize(long size);

  /**
   * 设置文件MD5 SUM
   */
  public abstract void setMd5sum(final String md5sum);

  /**
   * 设置文件数据
   */
  public abstract void setData(byte[] data);
}
