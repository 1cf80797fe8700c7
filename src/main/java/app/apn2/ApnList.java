/*
 * Builds an in-memory table of the device's access point entries as parallel arrays indexed by
 * row, and can look up or add an entry for a requested access point name. The constructor calls
 * loadApList, which fills the arrays from one of two sources. When the provider reports SDK
 * version 2, it reads a connection list through a reflected settings class. Otherwise it queries
 * the carriers content URI. findOrCreateApn scans the arrays with operator-specific match rules;
 * when nothing matches and creation is requested, it adds an entry, reloads until the list grows,
 * then searches once more without creating.
 */
package app.apn2;

import app.apn.ApnEntry;
import app.apn.ApnProvider;
import app.apn.CarriersUri;

import com.evnenex.config.Logger;
import com.evnenex.core.GameConfig;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;

import java.lang.reflect.Method;

public class ApnList {
    protected Logger logger = Logger.forClass(ApnList.class);
    protected Context context = null;
    
    /**
     * Parallel arrays: position i in every array describes the same entry, and a completed reload
     * replaces them with new arrays sized to the cursor's row count.
     */
    protected int[] apnIds = null; // db apn id
    protected String[] names = null;
    protected String[] apns = null;
    protected String[] types = null;
    protected String[] proxies = null;
    protected int[] ports = null;
    protected String[] usernames = null;
    protected String[] passwords = null;
    protected String[] mmscs = null;
    protected String[] mccs = null;
    protected String[] mncs = null;
    
    /**
     * Nested class of android.provider.Settings whose name contains "Data_connection", found by
     * loadApList and kept for later loads; while it is null, createApnByReflection returns -1.
     */
    private Class dataConnectionClass = null;
    
    public ApnList(Context context) {
        this.context = context;
        // Loading happens here, so right after construction the getters see either the loaded rows
        // or null arrays if loading returned early.
        loadApList();
    }
    
    /**
     * Adds an entry for wantedApn by calling the static putData_connection on the reflected class.
     * Returns 1 when that call returns a non-null object. Returns -1 when the class or method is
     * absent, the name is not one of the six handled below, or the invocation throws.
     */
    private int createApnByReflection(String wantedApn) {
        if (dataConnectionClass == null) {
            return -1;
        }
        Object newApnId = null;
        // getMethod needs the exact signature: one ContentResolver followed by ten String
        // parameters.
        Class parameter[] = new Class[11];
        parameter[0] = ContentResolver.class;
        for (int i = 1; i < parameter.length; i++) {
            parameter[i] = String.class;
        }
        Method method = null;
        try {
            // android.provider.Settings$Data_connection
            method = dataConnectionClass.getMethod("putData_connection", parameter);
        } catch (Exception e1) {
            method = null;
            e1.printStackTrace();
        }
        
        if (method == null) {
            return -1;
        }
        
        try {
            Object[] parameterValues = new Object[11];
            parameterValues[0] = context.getContentResolver();
            // Arguments as passed: slot 1 is null, slot 2 the upper-cased name (e.g. "cmnet"
            // becomes "CMNET") and slot 3 the name unchanged; slots 4 to 10 depend on the name.
            parameterValues[1] = null;
            parameterValues[2] = wantedApn.toUpperCase();
            parameterValues[3] = wantedApn;
            // The three "net" names get empty strings in every remaining slot.
            if (wantedApn.equals("3gnet") || wantedApn.equals("cmnet") || wantedApn.equals("uninet")) {
                parameterValues[4] = "";
                parameterValues[5] = "";
                parameterValues[6] = "";
                parameterValues[7] = "";
                parameterValues[8] = "";
                parameterValues[9] = "";
                parameterValues[10] = "";
            }
            else if (wantedApn.equals("3gwap") || wantedApn.equals("cmwap") || wantedApn.equals("uniwap")) {
                parameterValues[4] = "";
                parameterValues[5] = "";
                parameterValues[6] = "";
                parameterValues[7] = "";
                parameterValues[8] = "";
                parameterValues[9] = "10.0.0.172";
                parameterValues[10] = "80";
            }
            else {
                return -1; // not supported
            }
            
            // The method is static, so the receiver is null; only whether the returned object is
            // null is used.
            Object o = method.invoke(null, parameterValues);
            newApnId = o;
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        
        return newApnId != null ? 1 : -1;
    }
    
    /**
     * Row count, 0 while no load has produced arrays.
     */
    private int getApnCount() {
        return apns == null ? 0 : apns.length;
    }
    
    /**
     * Loads the access point list into the arrays.
     */
    private void loadApList() {
        logger.debug("LoadApListInfo start...");
        // invoke android.provider.Settings$Data_connection static method getConnectionList
        if (ApnProvider.getInstance(context).getSdkVersion() == 2) {
            if (dataConnectionClass == null) {
                try {
                    Class<?> cls = Class.forName("android.provider.Settings");
                    Class[] innerClses = cls.getClasses();
                    if (innerClses != null) {
                        for (int i = 0; i < innerClses.length; i++) {
                            Class inner = innerClses[i];
                            // Matched by substring of the binary name, e.g.
                            // "android.provider.Settings$Data_connection"; the first match wins.
                            if (inner.getName().indexOf("Data_connection") != -1) {
                                // android.provider.Settings$Data_connection
                                dataConnectionClass = inner;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning here leaves all arrays as they were before this call.
                    return;
                }
            }
            
            if (dataConnectionClass != null) {
                Cursor mCursor = null;
                Class<?>[] parameterTypes = new Class[1];
                parameterTypes[0] = ContentResolver.class;
                try {
                    Method method = dataConnectionClass.getMethod("getConnectionList", parameterTypes);
                    Object o = method.invoke(null, context.getContentResolver());
                    mCursor = null;
                    if (o != null) {
                        mCursor = (Cursor) o;
                    }
                    else {
                        // A null list also returns without touching the arrays.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace(); 
                    return;
                }
                
                int count = mCursor.getCount();
                apnIds = new int[count];
                names = new String[count];
                apns = new String[count];
                proxies = new String[count];
                ports = new int[count];
                types = new String[count];
                usernames = new String[count];
                passwords = new String[count];
                mccs = new String[count];
                mncs = new String[count];
                
                // Columns are resolved once by name; the order of strs fixes which indexes[k] the
                // loop reads, so both must change together.
                String[] strs = new String[] { "_id", "name", "apn", "proxy", "port", "type", "username", "password" };
                int[] indexes = new int[strs.length];
                for (int i = 0; i < strs.length; i++) {
                    String s = strs[i];
                    indexes[i] = mCursor.getColumnIndex(s);
                }
                String numeric = ApnProvider.getInstance(this.context).getSimOperator2();
                
                // Every row gets the same mcc and mnc, split from the SIM operator numeric as its
                // first three characters and the rest, e.g. "46001" gives "460" and "01"; a null
                // numeric or one of three characters or fewer keeps these defaults.
                String mcc = "460";
                String mnc = "00";
                if (numeric != null && numeric.length() > 3) {
                    mcc = numeric.substring(0, 3);
                    mnc = numeric.substring(3);
                }
                
                try {
                    int counter = 0;
                    while (mCursor.moveToNext()) {
                        apnIds[counter] = mCursor.getInt(indexes[0]);
                        names[counter] = mCursor.getString(indexes[1]);
                        apns[counter] = mCursor.getString(indexes[2]);
                        proxies[counter] = mCursor.getString(indexes[3]);
                        ports[counter] = mCursor.getInt(indexes[4]);
                        types[counter] = mCursor.getString(indexes[5]);
                        usernames[counter] = mCursor.getString(indexes[6]);
                        passwords[counter] = mCursor.getString(indexes[7]);
                        mccs[counter] = mcc;
                        mncs[counter] = mnc;
                        
                        // The password is masked in the log; the other fields are written as read.
                        logger.debug("connect apn setting:_id-" + apnIds[counter] + ",name-" + names[counter] + ",apn-" + apns[counter] 
                                + ",proxy-" + proxies[counter] + ",port-" + ports[counter] + ",type-" + types[counter] 
                                + ",user-" + usernames[counter] + ",password-***" 
                                + ",mcc-" + mccs[counter] + ",mnc-" + mncs[counter]);
                        
                        counter++;
                    }
                } finally {
                    // Closed in finally so the cursor is released even if a read throws.
                    mCursor.close();
                }
            }
        } // end if sdk version
        else {
            Cursor mCursor = null;
            int count = 0;
            try {
                // Selects rows flagged current = "1" or whose numeric equals the SIM operator
                // numeric, asking for thirteen columns.
                mCursor = context.getContentResolver().query(CarriersUri.carriersUri, 
                        new String[] { BaseColumns._ID, "name", "apn", "type", "proxy", "port", "user", "password", "mmsc", 
                        "mcc", "mnc", "numeric", "current" }, "current = ? OR numeric = ?", 
                        new String[] { "1", ApnProvider.getInstance(context).getSimOperator2() }, null);
                
                // On one specific brand and board, an empty result is retried with a query on
                // numeric alone.
                if (null != mCursor
                        && mCursor.getCount() == 0
                        && Build.BRAND != null && Build.BRAND.equals("Motorola") 
                        && Build.BOARD != null && Build.BOARD.equals("titanium") 
        ) {
                    mCursor.close();
                    // fall back to the numeric of the known operator
                    String numericV = ApnProvider.getInstance(context).getSimOperator2();
                    // A SIM operator that is not exactly five characters is replaced by the
                    // numeric picked from GameConfig.operatorName; an unknown operator returns without
                    // touching the arrays.
                    if (numericV == null || numericV.length() != 5) {
                        // The operator name chooses one of three fixed numerics; any other name
                        // logs and returns, leaving the arrays untouched.
                        if (GameConfig.operatorName.equals("china telecom")) {
                            numericV = "46003";
                        }
                        else if (GameConfig.operatorName.equals("china union")) {
                            numericV = "46001";
                        }
                        else if (GameConfig.operatorName.equals("china mobile")) {
                            numericV = "46000";
                        }
                        else {
                            logger.debug("net unkown");
                            return;
                        }
                    }
                    
                    // Replaces the closed cursor; the finally block counts rows from this one.
                    mCursor = context.getContentResolver().query(CarriersUri.carriersUri, 
                            new String[] { BaseColumns._ID, "name", "apn", "type", "proxy", "port", "user", "password", "mmsc", 
                            "mcc", "mnc", "numeric", "current" }, "numeric = ?", 
                            new String[] { numericV }, null);
                }
            } finally {
                // the arrays are always reset, also when the query failed
                if (mCursor != null) {
                    // A null cursor leaves count at 0, so the arrays become empty and the method
                    // returns.
                    count = mCursor.getCount();
                }
                else {
                    logger.debug("LoadApListInfo failed!");
                }
                logger.debug("loadApListInfo count -> " + count);
                
                // On this path all eleven arrays, mmscs included, are reallocated.
                apnIds = new int[count];
                names = new String[count];
                apns = new String[count];
                types = new String[count];
                proxies = new String[count];
                ports = new int[count];
                usernames = new String[count];
                passwords = new String[count];
                mmscs = new String[count];
                mccs = new String[count];
                mncs = new String[count];
                
                // Returning inside finally also discards any exception thrown by the queries
                // above, so a failing query ends with empty arrays.
                if (count == 0) {
                    return;
                }
            }
            
            String operator = "";
            // Either position may be -1; then current and operator keep their previous values,
            // which are only logged.
            int cur = mCursor.getColumnIndex("current");
            int pre = mCursor.getColumnIndex("numeric");
            // counter follows cursor order, and since the arrays were sized from getCount it stays
            // within their length.
            if (mCursor.moveToFirst()) {
                String current = "";
                int counter = 0;
                String mcc = "";
                String mnc = "";
                do {
                    if (cur != -1) {
                        current = mCursor.getString(cur);
                    }
                    if (pre != -1) {
                        operator = mCursor.getString(pre);
                    }
                    
                    // These positions, and the ones looked up inline below, are resolved again for
                    // each row.
                    int mcc_i = mCursor.getColumnIndex("mcc");
                    int mnc_i = mCursor.getColumnIndex("mnc");
                    
                    String mmsc = mCursor.getString(mCursor.getColumnIndex("mmsc"));
                    
                    int apnId = mCursor.getInt(mCursor.getColumnIndex(BaseColumns._ID));
                    String apnV = mCursor.getString(mCursor.getColumnIndex("apn"));                    
                    String name = mCursor.getString(mCursor.getColumnIndex("name"));
                    String type = mCursor.getString(mCursor.getColumnIndex("type"));
                    String user = mCursor.getString(mCursor.getColumnIndex("user"));
                    String password = mCursor.getString(mCursor.getColumnIndex("password"));
                    String proxy = mCursor.getString(mCursor.getColumnIndex("proxy"));
                    int port = mCursor.getInt(mCursor.getColumnIndex("port"));
                    mcc = mCursor.getString(mcc_i);
                    mnc = mCursor.getString(mnc_i);
                    
                    this.apnIds[counter] = Integer.valueOf(apnId);
                    this.names[counter] = name;
                    this.apns[counter] = apnV;
                    this.types[counter] = type;
                    this.proxies[counter] = proxy;
                    this.ports[counter] = port;
                    this.usernames[counter] = user;
                    this.passwords[counter] = password;
                    this.mmscs[counter] = mmsc;
                    this.mccs[counter] = mcc;
                    this.mncs[counter] = mnc;
                    
                    logger.debug("Apn setting:_id-" + apnId + ",name-" + name + ",apn-" + apnV + ",apnType-" + type + ",proxy-" + proxy + ",port-" + port 
                            + ",user-" + user + ",password-***" + ",current-" + current + ",numeric-" + operator 
                            + ",mmsc-" + mmsc);
                    
                    counter++;
                } while (mCursor.moveToNext());
            } // end if
            // Reached only with count above 0, so the cursor is open here.
            if (mCursor != null) {
                mCursor.close();
            }
        }
    }
    
    /**
     * Database _id of the row, or -1 when no arrays exist or index is past the end.
     */
    public final int getApnId(int index) {
        return apnIds != null && index < apnIds.length ? apnIds[index] : -1;
    }
    
    /** 
     * find or create ap set
     * @param wantedAp wanted access point, like: cmnet, 3gnet, 3gwap ...
     * @param EnabledOperator operator name, like: china mobile, china union, china telecom
     * @param validate <code>true</code> to create the access point when no entry matches
     * @return index of the matching access point, -1 if not found/not supported
     */
    public final int findOrCreateApn(String wantedAp, String EnabledOperator, boolean validate) {
        int foundApIndex = -1;
        
        // Null arguments or the operator value "unknow" give -1 without searching or creating.
        if (wantedAp == null || EnabledOperator == null || EnabledOperator.equals("unknow")) {
            return -1;
        }
        
        // Set when a row matches; it is what prevents creation below.
        boolean path_flag = false;
        if (this.apns != null) {
            // Only the three operator names tested below can produce a match; any other leaves
            // foundApIndex at -1 for every row.
            for (int i = 0; i < apns.length; i++) {
                if (EnabledOperator.equals("china telecom")) {
                    boolean match = false;
                    if (i >= 0 && i < getApnCount() && wantedAp != null) {
                        // For this operator the apn column is not compared: a row matches when its
                        // trimmed username equals wantedAp plus a fixed suffix and its trimmed
                        // password equals a fixed value.
                        logger.debug("MatchCT " + wantedAp + " -> " + apns[i] + "," + usernames[i] + ",***");
                        // usernames[i] and passwords[i] may be null from the cursor; such an
                        // entry does not match.
                        match = usernames[i] != null && passwords[i] != null && usernames[i].indexOf(wantedAp) != -1 
                            && usernames[i].trim().equals(wantedAp + "@mycdma.cn") && passwords[i].trim().equals("vnet.mobi");
                    }
                    
                    if (match) {
                        foundApIndex = i;
                        path_flag = true;
                        break;
                    }
                }
                else if(EnabledOperator.equals("china mobile")) {
                    boolean match = false;
                    // Here the apn column must equal wantedAp exactly before proxy and port are
                    // checked.
                    if (i >= 0 && i < getApnCount() && wantedAp != null && apns[i].equals(wantedAp)) {
                        if (wantedAp.indexOf("wap") != -1) {
                            if (proxies[i] != null && proxies[i].trim().equals("10.0.0.172") && ports[i] == 80) {
                                match = true;
                            }
                            else {
                                logger.debug("apn:" + wantedAp + ",not match. proxy->" + proxies[i] + ",port ->" + ports[i]);
                                match = false;
                            }
                        }
                        else if ((proxies[i] == null || proxies[i].length() == 0) && ports[i] == 0) {
                            match = true;
                        }
                        else {
                            match = false;
                        }
                    }
                    
                    if (match) {
                        foundApIndex = i;
                        path_flag = true;
                        break;
                    }
                }
                else if(EnabledOperator.equals("china union")) {
                    boolean match = false;
                    // This branch checks only proxy and port, not the apn column, so e.g. wantedAp
                    // "3gnet" takes the first row with no proxy and port 0.
                    if (i >= 0 && i < getApnCount() && wantedAp != null) {
                        if (wantedAp.indexOf("wap") != -1) {
                            if (proxies[i] != null && proxies[i].trim().equals("10.0.0.172") && ports[i] == 80) {
                                match = true;
                            }
                            else {
                                logger.debug("apn:" + wantedAp + ",not match. proxy->" + proxies[i] + ",port ->" + ports[i]);
                                match = false;
                            }
                        }
                        else if ((proxies[i] == null || proxies[i].length() == 0) && ports[i] == 0) {
                            match = true;
                        }
                        else {
                            match = false;
                        }
                    }
                    
                    if (match) {
                        foundApIndex = i;
                        path_flag = true;
                        break;
                    }
                }
            }
        }
        
        // Creation runs only without a match and with validate true; the recursive call passes
        // false, so it happens at most once per outer call.
        if (!path_flag && validate) {
            // not found apn, create one
            int oldl = this.apns == null ? 0 : this.apns.length;
            logger.debug("before create apn. oldlen : " + oldl);
            
            // "none" is never created; foundApIndex is -1 here.
            if (wantedAp.equals("none")) {
                return foundApIndex;
            }
            
            logger.debug("Create APN : " + wantedAp);
			
            int newApn = -1;
            // Version 2 creates through reflection; versions 14 and above leave newApn at -1, so
            // the method returns -1; other versions use one provider method per name.
            if (ApnProvider.getInstance(this.context).getSdkVersion() == 2) {
                newApn = createApnByReflection(wantedAp);
            }
            else if (ApnProvider.getInstance(this.context).getSdkVersion() >= 14) {
                // creating an access point is not supported here
            }
            else {
                ApnProvider provider = ApnProvider.getInstance(this.context);
                if (wantedAp.equals("cmnet")) {
                    newApn = provider.addCmnetApn();
                }
                else if (wantedAp.equals("cmwap")) {
                    newApn = provider.addCmwapApn();
                }
                else if (wantedAp.equals("3gnet")) {
                    newApn = provider.add3gnetApn();
                }
                else if (wantedAp.equals("3gwap")) {
                    newApn = provider.add3gwapApn();
                }
                else if (wantedAp.equals("uninet")) {
                    newApn = provider.addUninetApn();
                }
                else if (wantedAp.equals("uniwap")) {
                    newApn = provider.addUniwapApn();
                }
                else if (wantedAp.equals("ctnet")) {
                    newApn = provider.addCtnetApn();
                }
                else if (wantedAp.equals("ctwap")) {
                    newApn = provider.addCtwapApn();
                }
                else {
                    logger.debug("Create failed!");
                }
            }
            
            // Any result other than -1 counts as success.
            if (newApn != -1) {
                logger.debug("create " + wantedAp + " success");
            }
            else {
                return foundApIndex;
            }
            // create new apn, load again
            loadApList();
            
            // wait until the new entry shows up in the list
            if (this.apns != null) {
                int count = 0;
                // Reloads up to five more times, 10 ms apart, while the row count is not above the
                // count before creation; e.g. with oldl 3, a reload still showing 3 rows triggers
                // another. An interrupt is printed and polling continues.
                while (oldl >= this.apns.length && count++ < 5) {
                    try {
                        Thread.sleep(10);
                        loadApList();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            else {
                // Null arrays after reloading, for example when the reflective load returned
                // early, give -1.
                return -1;
            }
            
            int newl = this.apns == null ? 0 : this.apns.length;
            logger.debug("after create apn. newlen : " + newl);
            
            // search the reloaded list again
            return findOrCreateApn(wantedAp, EnabledOperator, false);
        }
        
        return foundApIndex;
    }
    
    /**
     * Returns the field itself, not a copy; null before a completed load.
     */
    public final int[] getApnIds() {
        return this.apnIds;
    }
    
    /**
     * Null when no arrays exist or counter is past the end.
     */
    public final String getApnType(int counter) {
        return (this.types != null && counter < this.types.length) ? this.types[counter] : null;
    }
    
    /**
     * Same bounds rule as getApnType.
     */
    public final String getApn(int counter) {
        return (this.apns != null && counter < this.apns.length) ? this.apns[counter] : null;
    }
    
    /**
     * Copies one row into a new ApnEntry, turning null strings into "" and the port into decimal
     * text (80 becomes "80"). Its id is the row index, not the database _id from getApnId, and
     * mmsc is not copied. Returns null when no arrays exist or counter is past the end.
     */
    public final ApnEntry getApnInfo(int counter) {
        ApnEntry entry = null;
        if (this.apnIds != null && counter < this.apnIds.length) {
            entry = new ApnEntry();
            {
                entry.id = counter;
                entry.apn = this.apns[counter] == null ? "" : this.apns[counter];
                entry.type = this.types[counter] == null ? "" : this.types[counter];
                entry.name = this.names[counter] == null ? "" : this.names[counter];
                entry.user = this.usernames[counter] == null ? "" : this.usernames[counter];
                entry.password = this.passwords[counter] == null ? "" : this.passwords[counter];
                entry.proxy = this.proxies[counter] == null ? "" : this.proxies[counter];
                entry.port = this.ports[counter] + "";
                entry.mcc = this.mccs[counter] == null ? "" : this.mccs[counter];
                entry.mnc = this.mncs[counter] == null ? "" : this.mncs[counter];
            }
        }
        
        return entry;
    }
    
}
