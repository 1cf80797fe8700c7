/*
 * Sends one SMS batch off the caller's thread. It registers a result receiver the first time,
 * filtered on an action that embeds a new request id. It then splits the text into parts and
 * drains the helper's number list, sending every part to each number with one shared pending
 * intent per number. The receiver counts the resulting broadcasts; this thread only starts the
 * sends, and tears down the registration if sending throws.
 */
package app.sms;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
import android.util.Log;

import java.util.ArrayList;

/**
 * Thread for SMS Sending
 * 
 */
final class SmsSendThread extends Thread
{

    //-----------------------------------------------------------
    //
    // DEFAULT(PACKAGE PRIVATE) DATA MEMBERS
    //
    //-----------------------------------------------------------
    
    /**
     * reference to SmsSendingHelper instance
     */
    final SmsSendingHelper helper;
    
    //-----------------------------------------------------------
    //
    // BUSINESS METHODS
    //
    //-----------------------------------------------------------
    
    public void run()
    {
        try
        {
            if (this.helper.registered == false)
            {
                // Request ids come from a shared static counter, so each batch gets the next id, 1
                // for the first. The id both names the broadcast action and lets the receiver
                // reject results from other batches.
                this.helper.requestId = SmsSendingHelper.instanceCounter + 1;
                SmsSendingHelper.instanceCounter = this.helper.requestId;

                this.helper.receiver = 
                new SmsSendResultReceiver(this.helper, 
                                          this.helper.requestId, this.helper);
                IntentFilter filter = new IntentFilter();
                filter.addAction("andrava.internal.wireless.SMS_SEND_RESULT" + 
                                 this.helper.requestId);
                this.helper.context.registerReceiver(this.helper.receiver, filter);
                this.helper.registered = true;
                Log.i(this.helper.tag, "SmsSendingHelper[Debug] register sms send state Receiver!");
             }
            
            SmsManager sm = SmsManager.getDefault();
            ArrayList<String> bodies = sm.divideMessage(this.helper.text);
            // partCount is written before any send, so the receiver knows how many callbacks
            // complete a message.
            this.helper.partCount = bodies.size();
            Log.i(this.helper.tag, "SmsSendingHelper[Debug] sms text body len: " 
                                     + this.helper.partCount);
           
           
            int smsId = 0;

            PendingIntent sendIntent = null;
            while (this.helper.numbers.size() > 0)
            {
                Intent tempIntent = 
                new Intent("andrava.internal.wireless.SMS_SEND_RESULT" + 
                           this.helper.requestId);
                
                // Ids start at 1 and also serve as the PendingIntent request code. Each number
                // therefore gets a distinct pending intent rather than one that is reused with
                // older extras.
                smsId += 1;                
                // Removing each number empties the helper's vector as the loop runs. After the
                // loop, numbers is empty while totalCount still holds the original count.
                String number = (String)this.helper.numbers.remove(0);
                
                Bundle bundle = new Bundle();
                bundle.putInt("SMS_ID", smsId);
                bundle.putString("SMS_ADDR_NUMBER", number);
                tempIntent.putExtras(bundle);
                sendIntent = 
                PendingIntent.getBroadcast(this.helper.context, smsId, tempIntent, 0);
              
                ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();
                
                // The same pending intent is given for every part, so a message split into 3 parts
                // yields 3 broadcasts with the same SMS_ID.
                for (int j = 0; j < bodies.size(); j++)
                        sendIntents.add(sendIntent);
                    
                sm.sendMultipartTextMessage(number, null, bodies, sendIntents, null);                
                
                Log.i(this.helper.tag, "SmsSendingHelper[Debug] send sms to " + number);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // This teardown mirrors the receiver's. Afterwards the helper has no context and
            // cannot send again.
            if (this.helper.registered)
            {
                this.helper.context.unregisterReceiver(this.helper.receiver);
                this.helper.registered = false;
                this.helper.context = null;
                this.helper.numbers.clear();
                this.helper.receiver = null;  
                Log.i(this.helper.tag, "SmsSendingHelper[Debug] unregister sms send state Receiver!");
            }              
        }    
    }
    
    //-----------------------------------------------------------
    //
    // CONSTRUCTORS
    //
    //-----------------------------------------------------------
    
    /**
     * constructor
     */
    SmsSendThread(SmsSendingHelper helper)
    {
        super();
        this.helper = helper;
    }
}
