/*
 * Base class for a game's platform layer. It reads the activity context once in the constructor
 * and uses it, cast to GameActivity, to toggle the wake lock and to launch call or view intents
 * for URLs. Subclasses supply the four lifecycle callbacks. The context field is never reassigned
 * after construction, so an instance built while GameActivity.activityContext is null keeps a null
 * context, and both business methods then do nothing.
 */
package app.platform;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalretra.android.GameActivity;

public abstract class GamePlatform
{   
    
    /**
     * the context of the program
     */
    private Context context = null;
    
    
    // -----------------------------------------------------------
    //
    // BUSINESS METHODS
    //
    // -----------------------------------------------------------
        
    public final void setFlag(final boolean value)
    {
        // With no context the request is dropped without a signal. Otherwise the value goes
        // straight to the activity's wake-lock switch.
        if (this.context != null)
        {
            GameActivity context = (GameActivity) this.context;
            context.setWakeLockEnabled(value);
        }
    }
    
    /**
     * open url
     * 
     * @param value
     * @return boolean
     */
    public final boolean openUrl(final String value)
    {
        boolean result = false;
        
        if (this.context != null)
        {
            boolean phone = false;
            boolean wap = false;
            
            // Only the prefix picks the action. "tel:" gives a call intent, and the three
            // web-style prefixes give a view intent. Anything else, such as "mailto:x", leaves
            // intent null, so the method returns false. A null value throws here.
            if (value.startsWith("tel:"))
                phone = true;
            else if (value.startsWith("http://")
                  || value.startsWith("https://")
                  || value.startsWith("socket://"))
                wap = true;
            
            Uri uri = Uri.parse(value);
            Intent intent = null;
            
            if (phone)
                intent = new Intent(Intent.ACTION_CALL, uri);
            else if (wap) 
            {
                if (uri.getScheme() == null 
                && uri.getSchemeSpecificPart() == null)
                {
                    intent = null;
                }
                else
                {
                    intent = new Intent(Intent.ACTION_VIEW, uri);        
                }
            }
            
            if (intent != null)
            {
                GameActivity context = (GameActivity) this.context;
                context.startActivity(intent);
                // true means an activity start was requested, not that the target activity handled
                // it.
                result = true;
            }
        }
        
        return result;
    }
    
    //-----------------------------------------------------------
    //
    // ABSTRACT METHODS
    //
    //-----------------------------------------------------------
    
    public abstract void onStart();
    
    public abstract void onStop();
    
    public abstract void onPause();
    
    public abstract void onResume();
    
    /**
     * @return the context of the program
     */
    public final Context getContext()
    {
        return this.context;
    }
    
    //-----------------------------------------------------------
    //
    // CONSTRUCTORS
    //
    //-----------------------------------------------------------
    
    /**
     * constructor
     */
    public GamePlatform()
    {
        // Read once, so later changes to the static field are not seen by this instance.
        this.context = GameActivity.activityContext;
    }    
}
