/*
 * Drives video playback through one of two backends, the TMPCPlayer library or Android's
 * MediaPlayer, chosen by useMediaPlayer, and relays backend events to a PlayerView. setUrl splits
 * the url into scheme, host, port, base url and query parameters, and may rewrite the url to play.
 * setRenderParams, setUseMediaPlayer and setStartPosition are read by open, so they must be called
 * before it. open creates and starts the chosen backend, the transport and query methods dispatch
 * on the same flag, and release frees whichever backend the flag selects.
 */
package com.evnenex.mtk.control.player;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.evnenex.config.Logger;
import com.dalretra.android.player.TMPCPlayer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;

public final class PlayerRenderer implements TMPCPlayer.OnBufferingUpdateListener, TMPCPlayer.OnCompletionListener,TMPCPlayer.OnErrorListener, TMPCPlayer.OnPreparedListener, TMPCPlayer.OnSeekCompleteListener, TMPCPlayer.OnVideoSizeChangedListener{
	
    Logger logger=Logger.forTag("CPlayerPlay");
    private final int stateIdle = 0;
    private final int statePlaying = 1;
    private final int statePaused = 2;
    private final int stateBuffering = 3;
    private final int stateNone = -1;
 
    private final String playUrlKey = "playurl";
    private final String isLiveKey = "islive";
    private final String tmbVersionKey = "tmbversion";
    private final String versionKey = "version";
    private final String isDebugKey = "isdebug";
    private final String languageKey = "lg";
    private final String playTitleKey = "playtitle";
    private final String netTypeKey = "nettype";
    private final String apnTypeKey = "apntype";
    private final  String msisdnKey = "msisdn";
    private final String channelIdKey = "channel_id";
    private final String programIdKey = "programid";
    private final String typeKey = "type";
    private final String sidKey = "sid";
    private final String mdspIdKey = "mdspid";
    private final String timestampKey = "timestamp";
    private final String ttKey = "tt";
    private final String spidKey = "spid";
    private final String acKey = "ac";
    private final String authCodeKey = "authcode";
    private final String userKey = "user";
    private final String pwdKey = "pwd";
    private final String tmbRdKey = "tmbrd";

    
    /**
     * Besides the named constants, the callbacks below store the literal values 5, 6 and 7 here.
     */
    protected int playerStatus= stateNone;
    PlayerView listener;    
    /**
     * Set by parseParam from the query. A value of 0 means none was given, and for tmss and file
     * urls it makes setUrl drop the query from the url to play.
     */
    private int tmbVersion = 0;
    private boolean debugMode=false;
    private boolean tmbRd = false;
    private int protocolType=-1;
    private int bufferPercent=0;
    /**
     * Position handed to TMPCPlayer.start in open, and used by MediaPlayerListener.onPrepared to
     * seek before starting; 0 or less means no seek on the MediaPlayer path.
     */
    int startPosition=0;
    private String scheme=null;
    private String host=null;
    private String port=null;
    private String urlData=null;
    private String user=null, pwd=null, language=null, netType=null;
    private String type=null, msisdn=null, channelId=null, programId=null;
    private String sid=null, mdspId=null, timestamp=null, tt=null;
    private String spid=null, ac=null, authCode=null;
    private TMPCPlayer player=null;
    MediaPlayer mediaPlayer=null;
    /**
     * The address actually played; setUrl may rewrite it, parseParam edits it when removing
     * playtitle, and AsyncMediaPlayerOpener reads it.
     */
    String url=null;

    private String renderMode="JAVA_RENDER";
    private String displayMode="JAVA_RENDER";
    private String bufferMode="PUSH_BUFFER";

    private Rect showRect = null;
    private Context context = null;
    /**
     * Set before open. release, the transport methods and the queries all branch on it, so
     * changing it after open points them at the other backend.
     */
    private boolean useMediaPlayer = false;
    MediaPlayerListener mediaListener=null;
    
    /**
     * Looked up by reflection in the constructor and null when not found; open and setShowRect
     * then skip that call.
     */
    private Method useOldModelMethod = null;
    private Method setShowRectMethod = null;
    private Method setRenderParamMethod = null;
    private Method setDisplayOutsideMethod = null;
    
    /**
     * Handles one name=value query item. It splits at the first '=', so values may contain '='.
     * Names are lowercased before matching, values keep their case, and items with no '=' or an
     * unknown name are ignored.
     */
    private void parseParam(String param) {
        String name, value;
        int index=param.indexOf('=');
        if(index!=-1) {
            name=param.substring(0, index).toLowerCase();
        	value=param.substring(index+1);
            if (name.equals(userKey)) {
            	user = value;
                logger.debug("iParamUser:"+user);
            } else if (name.equals(pwdKey)) {
                pwd = value;
                logger.debug("iParamPwd:****");
            } else if(name.equals(tmbVersionKey) || name.equals(versionKey)) {	            	
                if(value.length()>0) {
                	// A non-numeric value throws NumberFormatException, which is not caught here
                	// or in setUrl and so reaches setUrl's caller. An empty value leaves the
                	// version as it was.
                	tmbVersion = Integer.valueOf(value);
                }
                logger.debug("iParamTmbVersion:"+tmbVersion);
            } else if (name.equals(isDebugKey)) {
                // Only "true" or "1", in any case, switch debugging on; other values leave it as
                // setUrl reset it.
                if(value.equalsIgnoreCase("true")||value.equalsIgnoreCase("1")) debugMode=true;
                logger.debug("iParamDebug:" + (debugMode?"true":"false"));
            } else if (name.equals(languageKey)) {
                language = value;
                logger.debug("iParamLanguage:"+language);
            } else if (name.equals(playTitleKey)) {	//remove this parameter from the url
            	// The search runs on a lowercased copy so the key is found in any case. For a
            	// query of x=1&playtitle=abc&y=2, the key follows '&', so the slice from that '&'
            	// up to the next '&' is removed, leaving x=1&y=2.
            	String tmpStr = url.toLowerCase();
            	index = tmpStr.indexOf(playTitleKey);
            	int index2 = tmpStr.indexOf('&',index);
            	StringBuffer sBuffer = new StringBuffer(url);
            	if(sBuffer.charAt(index-1)=='&'){
            		if(index2==-1){
            			sBuffer.replace(index-1, sBuffer.length(), "");
            		}else{
            			sBuffer.replace(index-1, index2, "");
            		}
            	}else{
            		if(index2==-1){
                		sBuffer.replace(index, sBuffer.length(), "");
                	}else{
                		sBuffer.replace(index, index2, "");
                	}
            	}
            	// Only url changes; setUrl keeps scanning its own argument, so this edit does not
            	// shift the indices of its loop.
            	url = sBuffer.toString();
            	String playTitle=null;
            	try{
            		// The decoded title is only logged.
            		playTitle=new String(value.getBytes(),"utf-8");
            	}catch (UnsupportedEncodingException e){
            		e.printStackTrace();
            	}
                logger.debug("iParamPlayTitle:"+playTitle);
            } else if (name.equals(netTypeKey)||name.equals(apnTypeKey)) {
                netType = value.toLowerCase().trim();
                logger.debug("iParamNetType:"+netType);
            } else if (name.equals(typeKey)) {
                type = value;
                logger.debug("iParamType:"+type);
            } else if (name.equals(msisdnKey)) {
                msisdn = value;
                logger.debug("iParamMsisdn:"+msisdn);
            } else if (name.equals(channelIdKey)) {
                channelId = value;
                logger.debug("iParamChannel_id:"+channelId);
            } else if (name.equals(programIdKey)) {
                programId = value;
                logger.debug("iParamProgramId:"+programId);
            } else if (name.equals(sidKey)) {
                sid = value;
                logger.debug("iParamSid:"+sid);
            } else if (name.equals(mdspIdKey)) {
                mdspId = value;
                logger.debug("iParamMdspid:"+mdspId);
            } else if (name.equals(timestampKey)) {
                timestamp = value;
                logger.debug("iParamTimestamp:"+timestamp);
            } else if (name.equals(ttKey)) {
                tt = value;
                logger.debug("iParamTt:"+tt);
            } else if (name.equals(spidKey)) {
                spid = value;
                logger.debug("iParamSpid:"+spid);
            } else if (name.equals(acKey)) {
                ac = value;
                logger.debug("iParamAc:"+ac);
            } else if (name.equals(authCodeKey)) {
                authCode = value;
                logger.debug("iParamAuthcode:****");
            } else if (name.equals(tmbRdKey)) {
                // Unlike isdebug, only "true" in any case is accepted here.
                if(value.equalsIgnoreCase("true")) tmbRd = true;
                logger.debug("iParamTmbrd:"+tmbRd);
            }
        }
    }
    /**
     * The four optional methods are looked up in one try block. The first one not found leaves it
     * and every later lookup null, even if those later methods exist, and the failure is silent.
     */
    public PlayerRenderer(PlayerView _owner, Rect rect, Context _context) {
    	listener = _owner;
    	showRect = rect;
    	context = _context;
    	
    	try{
    		useOldModelMethod = TMPCPlayer.class.getMethod("useOldModle", new Class[]{boolean.class});
        	setShowRectMethod = TMPCPlayer.class.getMethod("setShowRect", new Class[]{Rect.class});
        	setRenderParamMethod = TMPCPlayer.class.getMethod("SetRenderParam", new Class[]{String.class, String.class});
        	setDisplayOutsideMethod = TMPCPlayer.class.getMethod("SetDisplayOutside", new Class[]{boolean.class});
    	}catch(Exception e)
    	{
    	}
    }
    
    /**
     * Clears the parsed url state and the listener, which turns later backend callbacks into
     * no-ops. It then stops and frees the backend that useMediaPlayer selects; an exception from
     * that backend's stop or release is swallowed and leaves its reference set.
     */
    public final void release(){
    	try
    	{
    		url = null;
    		listener = null;
            scheme = null;
            host = null;
            port = null;
            urlData = null;
            user = null; pwd = null; language = null; netType = null;
            type = null; msisdn = null; channelId = null; programId = null;
            sid = null; mdspId = null; timestamp = null; tt = null;
            spid = null; ac = null; authCode = null;
            showRect = null;
            context = null;
            if (useMediaPlayer)
            {
            	if(mediaPlayer != null)
            	{
            		// stop throws IllegalStateException when the MediaPlayer was never prepared or
            		// started; it is ignored so release still runs.
            		try { mediaPlayer.stop(); } catch(IllegalStateException e) {}
                	mediaPlayer.release();
                	mediaPlayer = null;
            	}
            }
            else
            {
            	if(player!=null)
            	{
                	player.stop();
                	player.release();
                	player = null;
            	}
            }
    	}
    	catch(Exception e)
    	{
    		
    	}
    }
    /**
     * A null url is ignored and all earlier state is kept. Otherwise every parsed field is reset
     * first, so values from a previous url never carry over.
     */
    public final void setUrl(String _url) {
        if(_url!=null) {
            url=_url; protocolType=-1;
            playerStatus=stateNone;
            tmbVersion = 0; debugMode = false;
            scheme = null; host = null; port = null; urlData = null;
            user = null; pwd = null; language = null; netType = null;
            type = null; msisdn = null; channelId = null; programId = null;
            sid = null; mdspId = null; timestamp = null; tt = null;
            spid = null; ac = null; authCode = null;
            
            int index=0;
            // The scheme keeps its "://" and is lowercased. Only tmss, file, rtsp and http set
            // protocolType (1, 2, 0 and 3); any other scheme leaves it at -1 and nothing else is
            // parsed.
            if((index=_url.indexOf("://")) != -1) {	//播放协议的处理
                scheme=_url.substring(0, index+3).toLowerCase().trim();
                if (scheme.equals("tmss://")) {
                    protocolType = 1;
                } else if (scheme.equals("file://")) {
                    protocolType = 2;
                } else if (scheme.equals("rtsp://")) {
                    protocolType = 0;
                } else if (scheme.equals("http://")) {
                    protocolType = 3;
                }
                if (protocolType != -1) {
                    int startIndex = index + 3;
                    index = _url.indexOf(':', startIndex);
                    // Host and port are taken only when a ':' follows the host and a '/' follows
                    // the port. Without an explicit port, host, port, urlData and all parameters
                    // stay null.
                    if (index != -1) {
                        host = _url.substring(startIndex, index);
                        logger.debug("iParamHost:"+host);
                        startIndex = index + 1;
                        index = _url.indexOf('/', startIndex);
                        if (index != -1) {
                            port = _url.substring(startIndex, index);
                            logger.debug("iParamPort:"+port);
                            
                            // The '?' search covers the whole url, including the part before the
                            // host.
                            index=_url.indexOf('?');
                            if (index == -1) {
                            	urlData = _url;
                                logger.debug("iParamUrlData:"+urlData);
                            } else {
                            	urlData = _url.substring(0, index);
                                logger.debug("iParamUrlData:"+urlData);                      

                              //parse each '&' separated query parameter
                                String param;
                                int index2;
                                startIndex=index+1;
                                // Each '&'-separated item goes to parseParam; empty items from
                                // "&&" have no '=' and are ignored. The text after the last '&' is
                                // handled after the loop, or skipped if the url ends in '&'.
                                index=_url.indexOf('&', startIndex);
                                while(index!=-1) {
                                	param=_url.substring(startIndex, index);
                                	startIndex=index+1;
                                    index2=_url.indexOf('&', startIndex);
                                    parseParam(param);
                                    index=index2;
                                }
                                if(startIndex<_url.length()) parseParam(_url.substring(startIndex));

                                // with TMSS or file protocol and no tmb version, play urlData instead of url
                                if (tmbVersion == 0 && (protocolType==1||protocolType==2)) {
                                	// Worked example: for scheme tmss, host srv, port 8080, path
                                	// /ch and query version=0&lg=en, protocolType is 1 and
                                	// tmbVersion stays 0, so the url to play becomes the part
                                	// before '?' and the query is not sent.
                                	url = urlData;
                                }

                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Values are only stored; open reads them when it creates a TMPCPlayer, so they have no effect
     * on one that already exists.
     */
    public final void setRenderParams(String _renderMode, String _displayMode, String _bufferMode){
    	renderMode = _renderMode;
    	displayMode = _displayMode;
    	bufferMode = _bufferMode;
    }

    public final void setUseMediaPlayer(boolean _useMediaPlayer){
    	useMediaPlayer = _useMediaPlayer;
    }

    /**
     * The return value reports only this call: on the MediaPlayer path it is true as soon as the
     * opener thread starts, and later failures arrive through onError. localIP becomes the
     * opener's interface name, or goes to the server overload of createPlayer.
     */
    public final boolean open(SurfaceHolder holder, String address, String server, int port, String localIP) {
    	logger.debug("open : "+url);
    	try {
    		if (useMediaPlayer){
    			new AsyncMediaPlayerOpener(this, holder, localIP).start();
    		}
    		else if (player == null)
    		{
				// These are static fields, so the setting applies to every TMPCPlayer in the
				// process.
				TMPCPlayer.IS_DEBUG_MODE = debugMode;
				TMPCPlayer.DEBUG_PRINT_INFO_DELAY = 10;
    			// A non-null server with a positive port selects the createPlayer overload that
    			// also takes them and localIP; otherwise the shorter overload is used.
    			if(server != null && port > 0)
            	{
            		player = TMPCPlayer.createPlayer(address, null, (byte) 1, server, port, localIP, holder);
            	}
            	else
            	{
            		player = TMPCPlayer.createPlayer(address, null, (byte) 0, null, holder);
            	}
            	player.setDataSource(url);
            	player.setDisplay(holder);
            	player.setOnBufferingUpdateListener(this);
            	player.setOnCompletionListener(this);
            	player.setOnErrorListener(this);
            	player.setOnVideoSizeChangedListener(this);
            	player.setScreenOnWhilePlaying(true);
            	player.setOnSeekCompleteListener(this);
            	player.setOnPreparedListener(this);
            	
            	player.SetShouldBufferTime(8000);
            	
            	// Each optional call is skipped when its method was not found. An exception from
            	// any of them abandons the rest but does not stop the player from starting below.
            	try
            	{
            		if(useOldModelMethod != null)
            			useOldModelMethod.invoke(player, new Object[]{false});
            		if(setShowRectMethod != null)
            			setShowRectMethod.invoke(player, new Object[]{showRect});
            		// All three modes must be non-null, although only displayMode and bufferMode
            		// are passed.
            		if(setRenderParamMethod != null && renderMode!=null && displayMode!=null && bufferMode!=null)
            			setRenderParamMethod.invoke(player, new Object[]{displayMode, bufferMode});
            		// Only the default "JAVA_RENDER" render mode turns on outside display.
            		if(setDisplayOutsideMethod != null && renderMode != null && renderMode.equals("JAVA_RENDER"))
            			setDisplayOutsideMethod.invoke(player, new Object[]{true});
    			} catch(Exception ex){
    			}
            	
   				logger.debug("TMCPlayer start at: "+startPosition);
               	player.start(startPosition);
    		}
    		else
    		{
    			// An existing player is kept: only the new surface and the optional model and
    			// show-rect settings are reapplied, and it is not started again.
    			player.setDisplay(holder);
    			try
    			{
    				if(useOldModelMethod != null)
            			useOldModelMethod.invoke(player, new Object[]{false});
               		if(setShowRectMethod != null)
               			setShowRectMethod.invoke(player, new Object[]{showRect});
    			} catch(Exception ex){
    			}
    		}
    		
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    	logger.debug("start end!!!");
        return true;
    }
    
    /**
     * Resumes the current backend without touching playerStatus, and does nothing when no backend
     * object exists.
     */
    public final void start3() {
    	try{
    		if(useMediaPlayer){
		    	if(mediaPlayer!=null)
		    		mediaPlayer.start();
    	}
    	else{
    		if(player!=null)
        		player.start();
    	}
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * playerStatus becomes idle only after the backend's stop returns; if stop throws, the status
     * keeps its old value.
     */
    public final void stop() {
    	try{
    		if (useMediaPlayer){
		    	if(mediaPlayer!=null){
		    		mediaPlayer.stop();
		    		playerStatus=stateIdle;
		    	}
	    	}
    		else{
    			if(player!=null){
                	player.stop();
                	playerStatus=stateIdle;
            	}
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }
    
    /**
     * The MediaPlayer path seeks unconditionally. The TMPCPlayer path ignores unseekable streams,
     * and when the player isn't playing it restarts it at msec instead of seeking.
     */
    public final void seekTo(int msec) {
    	try{
    		if (useMediaPlayer){
	    		if (mediaPlayer!=null)
	    			mediaPlayer.seekTo(msec);
	    	}else{
	    		if(player!=null && player.isSeekable())
	    		{
	        		if(player.isPlaying()) 
	        			player.seekTo(msec);
	        		else player.start(msec);
	        	}
	    	}
    	 }catch(Exception e){
    		e.printStackTrace();
    	}
    }

    public final void pause() {
    	try{
    		if (useMediaPlayer){
		    	if(mediaPlayer!=null){
		    		mediaPlayer.pause();
		    		playerStatus=statePaused;
		    	}
	    	}
    		else{
    			if(player!=null){
                	player.pause();
                	playerStatus=statePaused;
            	}
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * When the selected path has no backend object, this and the two position queries below report
     * false or 0.
     */
    public final boolean isPlaying() {
    	if (useMediaPlayer){
	    	if(mediaPlayer!=null)
	    	{
	    		return mediaPlayer.isPlaying();
	    	}
    	}
    	else{
    		if(player!=null)
    		{
    			return player.isPlaying();
    		}
    	}
    	return false;
    }

    public final int getCurrentPosition() {
    	if (useMediaPlayer){
	    	if(mediaPlayer!=null)
	    	{
	    		return mediaPlayer.getCurrentPosition();
	    	}
    	}
    	else{
    		if(player!=null)
    		{
    			return player.getCurrentPosition();
    		}
    	}
    	return 0;
    }

    public final int getDuration() {
    	if (useMediaPlayer){
	    	if(mediaPlayer!=null)
	    	{
	    		return mediaPlayer.getDuration();
	    	}
    	}
    	else{
    		if(player!=null)
    		{
    			return player.getDuration();
    		}
    	}
    	return 0;
    }

    public final void setStartPosition(int _startPosition) {
    	startPosition = _startPosition;
    }

    /**
     * The rect is kept for later calls to open, and pushed at once only to a live TMPCPlayer; the
     * MediaPlayer path does not use it.
     */
    public final void setShowRect(Rect _showRect) {
    	showRect = _showRect;
    	logger.debug("set player show rect: "+_showRect);
    	try{
    		if(player!=null && setShowRectMethod != null)
			{
				setShowRectMethod.invoke(player, new Object[]{_showRect});
			}
    	} catch(Exception e){}
    }
    
    public final TMPCPlayer getPlayer(){
    	return player;
    }
    
    /**
     * The buffering, completion and error callbacks below do nothing once release has cleared
     * listener. Otherwise they update bufferPercent or playerStatus and forward an event code, a
     * what value (-1 when none) and an optional payload to the view.
     */
    @Override
    public final void onBufferingBegin(TMPCPlayer tmpcplayer) {
        if(listener!=null) {
            bufferPercent = 0;
            playerStatus=5;
            listener.onPlayerEvent(4, -1, Integer.valueOf(0));
        }
    }

    @Override
    public final void onBufferingComplete(TMPCPlayer tmpcplayer) {
        // Also reached from MediaPlayerListener.onPrepared with a null player argument, so it
        // marks the MediaPlayer path as playing too.
        if(listener!=null) {
            bufferPercent = 0;
            playerStatus=statePlaying;
            listener.onPlayerEvent(1, -1, null);
        }
    }

    @Override
    public final void onBufferingUpdate(TMPCPlayer tmpcplayer, int bufferrate) {
        if(listener!=null) {
            // The rate is stored and forwarded unchanged as the payload.
            bufferPercent = bufferrate;
            listener.onPlayerEvent(5, -1, Integer.valueOf(bufferrate));
        }
    }

    @Override
    public final void onCompletion(TMPCPlayer tmpcplayer) {
        if(listener!=null) {
            playerStatus=6;
            listener.onPlayerEvent(6, -1, null);
        }
    }

    @Override
    public final boolean onError(TMPCPlayer tmpcplayer, int what, int extra) {
        // The backend's what and extra are forwarded as given; on the MediaPlayer path they are
        // the codes MediaPlayerListener already translated.
        if(listener!=null) {
            playerStatus=7;
            listener.onPlayerEvent(7, what, Integer.valueOf(extra));
        }
        // Always returns false, which reports the error to the backend as not handled.
        return false;
    }

    @Override
    public final void onPrepared(TMPCPlayer tmpcplayer) {
    	logger.debug("TMPCPlayer onPrepared!");
    }

    @Override
    public final void onSeekComplete(TMPCPlayer tmpcplayer) {
    	logger.debug("TMPCPlayer onSeekComplete!");
    }

    @Override
    public final void onVideoSizeChanged(TMPCPlayer tmpcplayer, int width, int height) {
    }
}
