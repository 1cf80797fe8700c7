package com.evnenex.cache;

final class PutTask extends Thread
{
  final UiCache owner;
  final String name;
  final String version;
  final byte[] data;
  final int flags;

  PutTask(UiCache owner, String paramString1, String paramString2, byte[] paramArrayOfByte, int paramInt)
  {
    this.owner = owner;
    this.name = paramString1;
    this.version = paramString2;
    this.data = paramArrayOfByte;
    this.flags = paramInt;
  }

  public final void run()
  {
    UiCache.getInstance().put(this.name, this.version, this.data, this.flags);
  }
}
