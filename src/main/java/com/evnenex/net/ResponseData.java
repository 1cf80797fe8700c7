package com.evnenex.net;

/**
 * 该类是存储服务器返回的数据结构。
 */
public final class ResponseData
{
    // 服务端返回的原数据
    public byte[] data = null;

    // 解析后的表格数据
    public String[][] table = null;

    // 通用数据
    public Object payload;

}
