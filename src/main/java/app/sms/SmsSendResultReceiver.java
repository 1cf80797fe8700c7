/*
 * Listens for the per-message send-result broadcasts of one SMS batch and decides when the batch
 * is finished. Each broadcast carries its message's SMS_ID. The receiver counts callbacks per id
 * until the count reaches the helper's partCount, then counts that message as sent and checks the
 * result code of that final callback. When every message is counted, or an error code is seen, it
 * unregisters itself through the helper. It also clears the helper's context, numbers and
 * receiver, so the helper cannot be reused.
 */
package app.sms;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Hashtable;

/**
 * This is receiver for Sms sending's result
 *
 */
final class SmsSendResultReceiver extends BroadcastReceiver
{
    //------------------------------------------------------------
    //
    // PRIVATE DATA MEMBERS
    //
    //------------------------------------------------------------
    
    /**
     * Owner
     */
    final SmsSendingHelper owner;
    
    /**
     * request id
     */
    private int requestId = -1;
    
    /**
     * the current smsHelper of a sending operation
     */
    private SmsSendingHelper smsHelper = null;
    
    /**
     * Sent count which indicate how many sms has send
     */
    private int sendedCount = 0;
    
    /**
     * 分片信息 
     */
    private Hashtable partsInfo = new Hashtable();

    //------------------------------------------------------------
    //
    // PUBLIC METHODS
    //
    //------------------------------------------------------------
    
    /**
     * Implementation of BroadcastReceiver
     *
     * @param intent Android intent
     * 
     * @see android.content.BroadcastReceiver
     * 
     * @return void
     */
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        boolean error = false;

        // The action is the fixed prefix followed by the request id, as SmsSendThread builds it.
        // The suffix is parsed to find which batch the broadcast belongs to; a non-numeric suffix
        // throws and takes the teardown path below.
        boolean smsSendStateAction = 
        action.startsWith("andrava.internal.wireless.SMS_SEND_RESULT");
        try
        {        
        	if (smsSendStateAction)
        	{

        		// the request id follows the action prefix
        		int currRequestId = 
        			Integer.valueOf(action.substring("andrava.internal.wireless.SMS_SEND_RESULT".length()));
        		
        		// Broadcasts for another request id are ignored. So are broadcasts that arrive
        		// after this batch was torn down and smsHelper was nulled.
        		if (this.requestId == currRequestId && this.smsHelper != null)
        		{
        			Bundle bundle = intent.getExtras();
        			int smsId = bundle.getInt("SMS_ID");
        			bundle.getString("SMS_ADDR_NUMBER");
        			
        			// SmsSendThread gives one pending intent to all parts of a number, so each
        			// part's result arrives with the same SMS_ID. With partCount 3, the third
        			// callback for id 1 completes that message.
        			Integer keyId =  new Integer(smsId);
        			//判断是否存在此索引        			
        			if (this.partsInfo.containsKey(keyId))
        			{
        				//个数+1
        				this.partsInfo.put(keyId, 
        						new Integer(((Integer)this.partsInfo.get(keyId)).intValue() + 1));  				
        			}
        			else
        			{
        				this.partsInfo.put(keyId, new Integer(1));
        			}
        			
        			//判断是否所有分片均已返回
        			if (((Integer)this.partsInfo.get(keyId)).intValue() >= this.smsHelper.partCount)
        			{
        				//移除此索引
        				this.partsInfo.remove(keyId);
        				//统计
        				this.sendedCount += 1;
        				
        				// Only the result code of the completing callback is checked. Codes not
        				// listed here leave error false.
        				switch (super.getResultCode())
        				{
        				case Activity.RESULT_OK:       
        					error = false;
        					break;
        				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        					error = true;
        					Toast.makeText(this.smsHelper.context, 
        							"Generic failure", 
        							Toast.LENGTH_SHORT)
        							.show(); 
        					break;
        				case SmsManager.RESULT_ERROR_RADIO_OFF:                       
        					error = true;
        					Toast.makeText(this.smsHelper.context, 
        							"Radio off", 
        							Toast.LENGTH_SHORT)
        							.show(); 
        					break;
        				case SmsManager.RESULT_ERROR_NULL_PDU:                    
        					error = true;
        					Toast.makeText(this.smsHelper.context, 
        							"Null PDU", 
        							Toast.LENGTH_SHORT)
        							.show();
        					break;
        				case SmsManager.RESULT_ERROR_NO_SERVICE:
        					error = true;
        					Toast.makeText(this.smsHelper.context, 
        							"No service", 
        							Toast.LENGTH_SHORT)
        							.show();
        					break;
        				}    
        			}
        			
        			// With totalCount 2, this fires after both numbers complete, or earlier on the
        			// first error code. Any partially counted ids are dropped by the clear.
        			if (this.sendedCount == this.smsHelper.totalCount || error)
        			{               
        				//如果出错，或者已发送完毕，将所有保存信息初始化
        				this.partsInfo.clear();
        				// The registered flag prevents a second unregister, since SmsSendThread's
        				// exception path performs the same teardown.
        				if (this.smsHelper.registered)
        				{
        					this.smsHelper.context
        					.unregisterReceiver(this.smsHelper.receiver);
        					this.smsHelper.registered = false;
        					this.smsHelper.context = null;
        					this.smsHelper.numbers.clear();
        					this.smsHelper.receiver = null;
        					Log.i(this.smsHelper.tag, "SmsSendingHelper[Debug]" +
        							" unregister sms send state Receiver!");
        				}
        				this.smsHelper = null;
        			}
        		}
        	}
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // An exception anywhere in the handling above ends the batch with the same teardown as
            // an error result.
            if (this.smsHelper != null)
            {
                if (this.smsHelper.registered)
                {
                    this.smsHelper.context
                        .unregisterReceiver(this.smsHelper.receiver);
                    this.smsHelper.registered = false;
                    this.smsHelper.context = null;
                    this.smsHelper.numbers.clear();
                    this.smsHelper.receiver = null;  
                    Log.i(this.smsHelper.tag, "SmsSendingHelper[Debug]" +
                            " unregister sms send state Receiver!");
                } 
                this.smsHelper = null;
            }
        }    
    }

    //------------------------------------------------------------
    //
    // CONSTRUCTORS
    //
    //-----------------------------------------------------------
    
    /**
     * Constructor
     * 
     * @param owner Owner
     * @param requestId Request Id
     * @param helper Current Sms Sending Helper
     */
    SmsSendResultReceiver(SmsSendingHelper owner, int requestId, 
                          SmsSendingHelper helper)
    {
        super();
    	// The thread passes the same helper as both owner and helper. Only smsHelper is read by
    	// onReceive, and it is nulled when the batch ends.
    	this.owner = owner;
        this.requestId = requestId;
        this.smsHelper = helper;
        this.partsInfo.clear();
    }
}
