/*
 * A thread that performs one UiCache put with the key, version, payload and time it captured at
 * construction; the write goes through getInstance(), not owner.
 */
package com.evnenex.cache;

final class PutTask extends Thread
{
  final UiCache owner;
  final String name;
  final String version;
  final byte[] data;
  final int timeSeconds;

  PutTask(UiCache owner, String key, String cacheVersion, byte[] payload, int timeSeconds)
  {
    this.owner = owner;
    this.name = key;
    this.version = cacheVersion;
    this.data = payload;
    this.timeSeconds = timeSeconds;
  }

  public final void run()
  {
    UiCache.getInstance().put(this.name, this.version, this.data, this.timeSeconds);
  }
}
