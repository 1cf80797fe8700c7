package app.sms;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import com.evnenex.core.GameConfig;

import java.util.Vector;

/**
 * This class is for Sms Sending
 *
 */
public final class SmsSender
{
    //-----------------------------------------------------------
    //
    // PRIVATE DATA MEMBERS
    //
    //-----------------------------------------------------------
    
    /**
     * the instance
     */
    private static SmsSender instance = null;
    
    /**
     * the android context instance
     */
    private Context context = null;
    
    /**
     * vector to save Phone Number Information
     */
    private Vector pendingNumbers = new Vector();
        
    //-----------------------------------------------------------
    //
    // PRIVATE METHODS
    //
    //-----------------------------------------------------------
    
    /**
     * a new Phone Number
     * 
     * @param number The Phone Number
     * @return void
     */
    private void addNumber(String number)
    {
        // Numbers that fail the global-number check are dropped without any error being raised.
        if (PhoneNumberUtils.isGlobalPhoneNumber(number))
        {
           this.pendingNumbers.add(number);
        }
    }
    
    //-----------------------------------------------------------
    //
    // BUSINESS METHODS
    //
    //-----------------------------------------------------------
        
    /**
     * SMS Sending
     * 
     * @param destination The Sending Address of the message
     * @param body The content of the message
     * @return void
     */
    public synchronized final void send(String destination, String body)
    {       
        if (destination != null)
        {
            String numberIter = destination;
            
            if (numberIter.toLowerCase().startsWith("sms://"))
            {
                numberIter = numberIter.substring(6);
            }
            
            while (true)    
            {
                int index = 0;
                // Splits on GameConfig.fieldSeparator. The index + 1 step assumes the separator is
                // one character long.
                index = numberIter.indexOf(GameConfig.fieldSeparator);
                
                if (index == -1)
                {
                    break;
                }
                else
                {
                    //string of phone number
                    String tempNumber = numberIter.substring(0, index);
                    addNumber(tempNumber);
                    numberIter = numberIter.substring(index + 1);
                }
            }
            
            // Adds the last segment, or the whole string when there is no separator.
            addNumber(numberIter);
        }
        
        // A new helper is created even for a null destination; it drains pendingNumbers, so the
        // next send starts with an empty list.
        SmsSendingHelper smsHelper = new SmsSendingHelper(this.context, 
                                                          this.pendingNumbers, 
                                                          body);
        smsHelper.startSending();                                                    
    }
    
    // -----------------------------------------------------------
    //
    // STATIC FACTORY MEMBERS
    //
    // -----------------------------------------------------------
    
    /**
     * @param context Android Application's Context
     * @return SmsSender
     */
    public static final SmsSender create(Context context)
    {
        if(context != null)
        {
            
            // Each non-null context replaces the shared instance. A null context returns the
            // previous instance, or null if there is none.
            instance = new SmsSender(context);
        }
        return instance;
    }
    //-----------------------------------------------------------
    //
    // CONSTRUCTORS
    //
    //-----------------------------------------------------------
    
    /**
     * constructor
     */
    private SmsSender(Context context)
    {
        this.context = context;        
    }
}
