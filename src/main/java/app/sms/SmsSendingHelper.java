/*
 * Holds the shared state of one SMS batch. SmsSendThread reads and writes it while sending, and
 * SmsSendResultReceiver does so as results arrive. startSending launches the sending thread, and
 * the thread or receiver clears context, numbers and receiver when the batch ends.
 */
package app.sms;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

/**
 * Helper class for SMS Sending
 *
 */
public final class SmsSendingHelper
{
    //-----------------------------------------------------------
    //
    // DEFAULT(PACKAGE PRIVATE) DATA MEMBERS
    //
    //-----------------------------------------------------------
    
    String tag = "MCM_Logger";
    int requestId = -1;    
    Vector numbers = new Vector();  
    
    String text = null;
    
    int partCount = 0;
    
    Context context = null;
    
    final private boolean ready = true;
    
    SmsSendResultReceiver receiver = null;
    
    boolean registered = false;
    
    int totalCount = 0;
    
    //-----------------------------------------------------------
    //
    // STATIC DATA MEMBERS
    //
    //-----------------------------------------------------------
    
    /**
     * request code for all instances
     */
    static int instanceCounter = 0;
       
    //-----------------------------------------------------------
    //
    // BUSINESS METHODS
    //
    //-----------------------------------------------------------
    
    public final void startSending()
    {        
        // Returns at once. Sending happens on the new thread, and results are handled through
        // broadcasts.
        new SmsSendThread(this).start();
    }
    
    //-----------------------------------------------------------
    //
    // CONSTRUCTORS
    //
    //-----------------------------------------------------------
    
    /**
     * constructor
     */
    public SmsSendingHelper(Context context, Vector numbers, String text)
    { 
        this.context = context;
        
        // Moves every number out of the caller's vector, leaving that vector empty, so totalCount
        // is fixed here. A vector of 3 numbers gives totalCount 3, even though the thread later
        // drains this.numbers.
        while (numbers.size() > 0)
        {
            Object number = numbers.remove(0);
            this.numbers.addElement(number);
        }
        
        this.text = text;
        
        totalCount = this.numbers.size();
        Log.i(this.tag, "SmsSendingHelper[Debug] totalcount------------------------->" + totalCount);
    }
}
