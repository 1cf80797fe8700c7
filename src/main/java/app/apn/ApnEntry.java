/*
 * Holds one APN record as public fields and converts it to and from the flat 'key~value^key~value'
 * text form. parse rebuilds an entry from that text, toString writes it, and matches compares two
 * entries. All three cover the same ten fields, id through type.
 */
package app.apn;

import com.evnenex.config.PalmUtils;

/**
 * <p>
 * Description:APN节点结构<br>
 * </p>
 */
public final class ApnEntry
{
	/**
	 * APN节点ID
	 */
	public int id;

	/**
	 * APN NAME
	 */
	public String name;

	/**
	 * APN 接入点
	 */
	public String apn;

	/**
	 * APN 代理
	 */
	public String proxy;

	/**
	 * APN 端口
	 */
	public String port;

	/**
	 * APN USER NAME
	 */
	public String user;

	/**
	 * APN 密码
	 */
	public String password;

	/**
	 * APN MCC
	 */
	public String mcc;

	/**
	 * APN MNC
	 */
	public String mnc;

	/**
	 * APN NUMERIC
	 */
	public String numeric;

	/**
	 * APN TYPE
	 */
	public String type;

	/**
	 * These MMS, server and reserved fields, like numeric, are not read by parse, matches or
	 * toString.
	 */
	public String mmsc;

	public String mmsProxy;

	public String mmsPort;

	public String server;

	public String reserved;


	public ApnEntry()
	{
		// Strings start empty rather than null, so matches can call equals on a fresh entry
		// without an exception.
		id = -1;
		name = "";
		apn = "";
		proxy = "";
		port = "";
		user = "";
		password = "";
		mcc = "";
		mnc = "";
		numeric = "";
		type = "";
		mmsc = "";
		mmsProxy = "";
		mmsPort = "";
		server = "";
		reserved = "";
	}

	/**
	 * 解析 "key~value^key~value..." 格式的字符串
	 */
	public static ApnEntry parse(String apnEntryString)
	{
		if((apnEntryString == null) || apnEntryString.equals("null"))
			return null;
		String array[] = PalmUtils.splitString(apnEntryString, "^");
		ApnEntry entry = new ApnEntry();
		for(int i = 0; i < array.length; i++)
		{
			// Only the first '~' splits a piece, so a value may itself contain '~'. Pieces without
			// '~' and unknown keys are skipped, and a repeated key keeps its last value.
			int index = array[i].indexOf("~");
			if(index != -1)
			{
				String key = array[i].substring(0, index);
				String value = array[i].substring(index + 1);
				// The text 'null' becomes empty, so 'id~null' or any non-numeric id makes
				// Integer.valueOf throw out of parse. Example: 'id~7^name~A^mcc~null' gives id 7,
				// name 'A' and an empty mcc, with the other fields left at their defaults.
				if(value.equals("null"))
					value = "";
				if(key.equals("id"))
					entry.id = Integer.valueOf(value).intValue();
				else
				if(key.equals("name"))
					entry.name = value;
				else
				if(key.equals("apn"))
					entry.apn = value;
				else
				if(key.equals("proxy"))
					entry.proxy = value;
				else
				if(key.equals("port"))
					entry.port = value;
				else
				if(key.equals("user"))
					entry.user = value;
				else
				if(key.equals("password"))
					entry.password = value;
				else
				if(key.equals("mcc"))
					entry.mcc = value;
				else
				if(key.equals("mnc"))
					entry.mnc = value;
				else
				if(key.equals("type"))
					entry.type = value;
			}
		}

		return entry;
	}

	public final boolean matches(ApnEntry apnEntry)
	{
		if(apnEntry == null)
			return false;
		// Any exception, such as a null field on this entry, gives false. A null field on the
		// other entry just fails its equals.
		try
		{
			if(((id != apnEntry.id) || !name.equals(apnEntry.name)) || !apn.equals(apnEntry.apn) || !proxy.equals(apnEntry.proxy) || !port.equals(apnEntry.port) || !user.equals(apnEntry.user) || !password.equals(apnEntry.password) || !mcc.equals(apnEntry.mcc) || !mnc.equals(apnEntry.mnc) || !type.equals(apnEntry.type))
				return false;
			else
				return true;
		}
		catch(Exception _ex)
		{
			return false;
		}
	}

	@Override
	public final String toString()
	{
		return (new StringBuilder("id~")).append(id).append("^").append("name~").append(name).append("^").append("apn~").append(apn).append("^").append("proxy~").append(proxy).append("^").append("port~").append(port).append("^").append("user~").append(user).append("^").append("password~").append(password).append("^").append("mcc~").append(mcc).append("^").append("mnc~").append(mnc).append("^").append("type~").append(type).toString();
	}
}
