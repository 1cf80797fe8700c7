/*
 * Turns a platform play URL into player settings on the given config. It decodes and cleans the
 * URL, removes a leading "TIVC:" prefix, adds port 554 to RTSP hosts that have none, and stores
 * everything before "?" as the host. It then reads each query parameter into a config field by
 * name, ignoring case. config.playUrl is updated at each stage, so it always holds the latest form
 * of the URL.
 */
package com.dalretra.tivc;

import java.net.URLDecoder;

/**
 * the Url parser class
 */
public final class UrlParser {
    /**
     * input platform url param
     * @param config player configuration
     */
    public static void parse(PlayerConfig config) {
        // A null or empty URL leaves the config unchanged.
        String url = config.playUrl;
        if (url == null || url.length() == 0) {
            return;
        }
        
        Logger.logDebug("receive playUrl:" + url);
        try {
            //Handle special url encode issue
            if (url.indexOf("://") == -1) {
                url = URLDecoder.decode(url, "utf-8");
            }
            
            StringBuilder buffer = new StringBuilder(url);
            
            // The search restarts one character past the "&" just inserted, so "&amp;amp;" becomes
            // "&amp;" rather than "&".
            int index = buffer.indexOf("&amp;");
            while (index != -1) {      
                buffer.replace(index, index + 5, "&");
                index =index+1;
                index = buffer.indexOf("&amp;", index);
            } 
            
            url = buffer.toString();
            config.playUrl = url;
            
        } catch (Exception e) {
            // On a decoding error, parsing continues with the URL as it was before decoding.
            Logger.logError(e.toString());
        }

        try {
            // remove the first "TIVC:"
            String[] separatedProtocol = { "TIVC:", ":" };
            int separatorIndex = url.indexOf(separatedProtocol[1]);
            if (url.substring(0, separatorIndex + 1).equalsIgnoreCase(separatedProtocol[0])) {

                url = url.substring(separatorIndex + 1);
                config.playUrl = url;
            }
            // get the protocol
            String protocolId = url.substring(0, url.indexOf(separatedProtocol[1]) + 1).toLowerCase();
            
            // tmss and file URLs pass through unchanged; the protocol id includes its colon, e.g.
            // "rtsp:".
            if (protocolId.equals("tmss:")) {
                //tmss protocol
            } else if (protocolId.equalsIgnoreCase("file:")) {
                //file protocol
            } else if (protocolId.equalsIgnoreCase("rtsp:")) {
                String realUrl = url.substring(url.indexOf("://") + 3);
                
                String sign = "/";
                int index = realUrl.indexOf(sign);
                String hostName = realUrl.substring(0, index == -1 ? realUrl.length() : index); 
                
                String port = ":554";
                // RTSP hosts without a port get 554 added, right after the host.
                if (hostName.indexOf(":") == -1) {
                    Logger.log("before replace:" + url);
                    Logger.log("add default port: 554");
                    int hostEnd = url.indexOf("://") + 3 + hostName.length();
                    url = url.substring(0, hostEnd) + port + url.substring(hostEnd);
                    Logger.log("after replace:" + url);
                }
                config.playUrl = url;
            }
            
            // Parameters are split on "&" and each one on its first "="; a parameter without "="
            // is logged and skipped.
            String[] regex = { "?", "&", "=" };

            int regexIndex = url.indexOf(regex[0]);
            // no parameters info
            if (regexIndex == -1) {
                // With no query string, the host is the whole URL.
                config.host = url;
                return;
            }
            // the query string
            String params = url.substring(regexIndex + 1);
            
            config.host = url.substring(0, regexIndex);
            
            Logger.log("realUrl: " + config.host);

            
            while (params != null && params.length() > 0) {

                int paramIndex = params.indexOf(regex[1]);
                String param = null;
                // the last param
                if (paramIndex == -1) {
                    param = params;
                    params = null;
                } else {
                    param = params.substring(0, paramIndex);
                    params = params.substring(paramIndex + 1);
                }
                // get a param
                // every param include the name and value
                int nameIndex = param.indexOf(regex[2]);
                if (nameIndex == -1) {
                    Logger.logError("wrong param : " + param);
                    continue;
                }
                String name = param.substring(0, nameIndex);
                String value = param.substring(nameIndex + 1);
                Logger.log("param: " + name + " value: " + value);
                //get the value
                if (name.equalsIgnoreCase("playTitle")) {
                    // The value goes to token, and the "name=value" text is removed from playUrl
                    // together with a "&" just before it, e.g. "h?a=1&playTitle=x" becomes
                    // "h?a=1". config.host was cut before the query, so it is unaffected.
                    config.token = value;
                    // strip the playTitle param, with its leading "&", from the url
                    
                    char flag = url.charAt(url.indexOf(param) - 1);
                    if (flag == '&') {
                        param = regex[1] + param;
                    }
                    url = url.replace(param, "");
                    config.playUrl = url;
                    
                } else if (name.equalsIgnoreCase("netType")) {
                    
                    // Only "1" or "0" change startPosition; any other value leaves it as it was.
                    if (value.equals("1")) {
                        config.startPosition = 1;
                    } else if (value.equals("0")) {
                        config.startPosition = 0;
                    }
                    
                } else if (name.equalsIgnoreCase("islive")) {
                    
                    // keepScreenOn is true only for "true" in any case, and false for every other
                    // value.
                    if (value.equalsIgnoreCase("true")) {
                        config.keepScreenOn = true;

                    } else {
                        config.keepScreenOn = false;
                    }

                } else if (name.equalsIgnoreCase("type")) {
                    
                    // volume becomes 1 only for "1", and 0 for anything else.
                    if (value.equals("1")) {
                        config.volume = 1;
                    } else {
                        config.volume = 0;
                    }
                    
                } else if (name.equalsIgnoreCase("isdebug")) {
                    
                    // Only "true" or "false", in any case, change showControls.
                    if (value.equalsIgnoreCase("true")) {
                        config.showControls = true;                 
                    } 
                    if(value.equalsIgnoreCase("false")) {
                        config.showControls = false;
                    }
                    
                } else if (name.equalsIgnoreCase("lg")) {
                    
                    config.language = value;
                    
                } else if (name.equalsIgnoreCase("Msisdn")) {
                    
                    // This goes to a static field, so it is shared by every PlayerConfig.
                    PlayerConfig.defaultMsisdn = value;
                    
                } else if (name.equalsIgnoreCase("Tmbrd")) {
                    
                    // This only ever sets loop to true; any other value keeps the earlier setting.
                    if (value.equalsIgnoreCase("true")) {
                        config.loop = true;
                    } 
                    
                } else if (name.equalsIgnoreCase("tmbversion")) {
                    
                    config.productCode = value;
                    
                } else if (name.equalsIgnoreCase("programID")) {
                    
                    try {
                        // A non-numeric value is ignored and the existing maxRetries is kept;
                        // channelID below works the same way for timeout.
                        config.maxRetries = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                    
                } else if (name.equalsIgnoreCase("msisdn")) {
                    
                    config.cookie = value;
                    
                } else if (name.equalsIgnoreCase("channelID")) {
                    try {
                        config.timeout = Integer.parseInt(value);
                    } catch (Exception e) {
                    }
                    
                } else if (name.equalsIgnoreCase("billID")) {
                    
                    // billID sets title and reserved sets referer; names not listed here are
                    // ignored.
                    config.title = value;
                    
                } else if (name.equalsIgnoreCase("reserved")) {
                    
                    config.referer = value;
                }
            }
            Logger.log("playUrl: " + config.playUrl);
            Logger.log("realUrl: " + config.host);

        } catch (Exception e) {
            // Any exception here, for example from a substring call, stops parsing the remaining
            // parameters but keeps the fields already set.
            Logger.logError(e.toString());
            e.printStackTrace();
        }
        Logger.logDebug("the last playUrl:" + config.playUrl);

    }
    
}
