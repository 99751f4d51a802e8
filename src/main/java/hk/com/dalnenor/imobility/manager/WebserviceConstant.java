/*
 * Holds the shared constants for the app's web service calls: integer tags that label each kind of
 * request, error and status strings to compare server replies against, exchange and market codes,
 * and fixed service URLs. Request tags are grouped by thousands per area, and session and system
 * calls use single digits. The static methods build the logon URL from the device's current
 * network address and join URL arrays into comma-separated strings. USER_LOGIN_URL depends on
 * getLocalIpAddress. Initializing the class reads the application context, because
 * upgrade_package_url is computed from it.
 */
package hk.com.dalnenor.imobility.manager;

import hk.com.dalnenor.imobility.app.CustomApplication;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.List;

/**
 * Reading an int or literal String constant here does not initialize the class, because the
 * compiler inlines those values into the caller. Reading SESSION_REQUEST_URLS or
 * upgrade_package_url, or calling any static method, does run the static initializer.
 */
public class WebserviceConstant {

    /**
     * These three values are below every other TAG_WS_ value; the lowest of the others is
     * TAG_WS_USER_LOGIN at 5.
     */
    public static final int                                             TAG_WS_QUOTEMETER_SEHK                          = 0;
    public static final int                                             TAG_WS_QUOTEMETER_MAMK                          = 1;
    public static final int                                             TAG_WS_QUOTEMETER_SZHK                          = 2;

    // error code

    /**
     * Error Code when get a error code from app server.
     */
    public static final String                                          ERROR_EXTRA_SSL_ERROR_STATUS                    = "ERROR_EXTRA_SSL_ERROR_STATUS";
    public static final String                                          ERROR_EXTRA_LOGIN_FAILED                        = "ERROR_EXTRA_LOGIN_FAILED";
    public static final String                                          ERROR_EXTRA_NOT_LOGIN_STATUS                    = "ERROR_EXTRA_NOT_LOGIN_STATUS";
    public static final String                                          ERROR_EXTRA_UNKNOWN                             = "ERROR_EXTRA_UNKNOWN";
    public static final String                                          ERROR_EXTRA_CONNECTION_TIMEOUT                  = "ERROR_EXTRA_CONNECTION_TIMEOUT";

    /**
     * Unlike the ERROR_EXTRA_ constants, whose values repeat their own names, these values are
     * short codes that differ from the constant names.
     */
    public static final String                                          ERROR_SESSION_TIME_OUT                          = "TIME_OUT";
    public static final String                                          ERROR_SESSION_KICKED_OUT                        = "KICKED_OUT";

    public static final String                                          ERROR_NO_REMAIN_QUOTE                           = "NO_REMAIN_QUOTE";
    public static final String                                          ERROR_QUOTE_SERVICE_NOT_AVAILABLE              = "QUOTE_SERVICE_NOT_AVAILABLE";

    // Change user password
    public static final int                                             TAG_WS_USER_CHANGEPASSWORD                      = 1001;
    public static final String                                          ERROR_OLD_PASSWORD_NOT_MATCH                    = "OLD_PASSWORD_NOT_MATCH";
    /**
     * Name and value differ here: code that matches a server reply must look for the strings
     * BAD_STATUS and BAD_CREDENTIAL, not for the words in the constant names.
     */
    public static final String                                          ERROR_AUTHRESULT_ACCOUNT_LOCKED                 = "BAD_STATUS";
    public static final String                                          ERROR_AUTHRESULT_WRONG_PASSWORD                 = "BAD_CREDENTIAL";
    public static final String                                          ERROR_OLDPASSWORD_EMPTY                         = "OLDPASSWORD_EMPTY";
    public static final String                                          ERROR_NEW_PASSWORD_PATTERN_NOT_MATCH            = "NEW_PASSWORD_PATTERN_NOT_MATCH";
    public static final String                                          ERROR_NEWPASSWORD_EMPTY                         = "NEWPASSWORD_EMPTY";

  //Quote

    public static final int                                             TAG_WS_QUOTE_GETINDICES                         = 5001;
    /**
     * Quote tags use the 5000 block but are not declared in numeric order (5001, 5006, 5002, 5005,
     * 5007, and then 5003, 5000, 5004, 5009 and 5008 further down), so check the whole block
     * before picking a new value.
     */
    public static final int                                             TAG_WS_QUOTE_GETANALYSTCHART                    = 5006;
    public static final int                                             TAG_WS_QUOTE_GETQUOTE                            = 5002;
    public static final int                                             TAG_WS_QUOTE_GETUSERPRINCIPAL                   = 5005;
    public static final int                                             TAG_WS_QUOTE_GETNEWANALYSTCHART                 = 5007;

    public static final String                                          EXCHANGE_ID_SEHK                                = "SEHK";
    public static final String                                          EXCHANGE_ID_MAMK                                = "MAMK";
    public static final String                                          EXCHANGE_ID_SZMK                                = "SZMK";
    public static final String                                          EXCHANGE_ID_TWSE                                = "TWSE";
    public static final String                                          EXCHANGE_ID_US                                  = "US";

    /**
     * Market IDs match the exchange IDs only for SEHK: MAMK maps to S and SZMK maps to Z. An
     * exchange ID therefore cannot be passed where a market ID is expected.
     */
    public static final String                                          MARKET_ID_SEHK                                  = "SEHK";
    public static final String                                          MARKET_ID_MAMK                                  = "S";
    public static final String                                          MARKET_ID_SZMK                                  = "Z";
    public static final int                                             TAG_WS_QUOTE_GETQUOTEMETER                      = 5003;
    
    public static final int                                             TAG_WS_QUOTE_GETAMS                             = 5000;
    public static final int                                             TAG_WS_QUOTE_GETAMSDELAYQUOTE                   = 5004;
    public static final int                                             TAG_WS_QUOTE_GETDELAYEDQUOTE                    = 5004;
    public static final int                                             TAG_WS_QUOTE_GETDELAYQUOTE                      = 5009;
    public static final int                                             TAG_WS_QUOTE_GETDELAYQUOTE2                     = 5008;

    public final static int                                             TAG_WS_FORGOT_PASSWORD                          = 1999;
    /**
     * News tags use the 3000 block, and every value from 3000 to 3004 is taken.
     */
    public static final int                                             TAG_WS_NEWS_GETHOTTEST                          = 3003;
    public static final int                                             TAG_WS_NEWS_GETCATEGORIES                       = 3001;
    public static final int                                             TAG_WS_NEWS_GET                                 = 3000;
    public static final int                                             TAG_WS_NEWS_GETDETAILS                          = 3002;
    public static final int                                             TAG_WS_NEWS_SEARCH                              = 3004;

    /**
     * Market tags use the 2000 block, and across this group and the next, every value from 2000
     * through 2008 is taken.
     */
    public static final int                                             TAG_WS_MARKET_GETIPODETAILS                     = 2005;
    public static final int                                             TAG_WS_MARKET_GETNEWLISTINGIPOS                 = 2007;
    public static final int                                             TAG_WS_MARKET_GETUPCOMINGIPOS                   = 2008;

    public static final int                                             TAG_WS_MARKET_GETCOMPANYPROFILE                 = 2000;
    public static final int                                             TAG_WS_MARKET_GETFINANCIALRATIOS                = 2002;
    public static final int                                             TAG_WS_MARKET_GETDIVIDENDHISTORIES              = 2001;
    public static final int                                             TAG_WS_MARKET_GETSENTIMENTINDEX                 = 2006;
    public static final int                                             TAG_WS_MARKET_GETHSISENTIMENTINDEX              = 2003;
    public static final int                                             TAG_WS_MARKET_GETINFOCASTPICKS                  = 2004;

    /**
     * Financial tags use the 4000 block.
     */
    public final static int                                             TAG_WS_FINANCIAL_GETACTIVESTOCK                 = 4000;
    public static final int                                             TAG_WS_FINANCIAL_GETINDICES                     = 4001;

    // GCM tag
    public static final int                                             TAG_WS_GCM_REGISTER                             = 7000;
    /**
     * Push registration tags use the 7000 block, and 7000 through 7004 are taken without gaps.
     */
    public static final int                                             TAG_WS_GCM_DEREGISTER                           = 7001;
    public static final int                                             TAG_WS_GCM_DEREGISTER_OTHERS                    = 7002;
    public static final int                                             TAG_WS_GCM_LANGUAGE_UPDATE                      = 7003;
    public static final int                                             TAG_WS_GCM_GET_TOKEN_LIST                       = 7004;
    
    // Trade tag
    public final static int                   						  	TAG_WS_trade_getStatic                         = 6000;
    /**
     * Trade tags run without gaps from 6000, declared just above, to 6010.
     */
    public final static int                   						  	TAG_WS_TRADE_GETSYMBOLS                         = 6001;
    public final static int                   						  	TAG_WS_TRADE_GETACCOUNTPORTFOLIO                = 6002;
    public final static int                   						  	TAG_WS_TRADE_GETACCOUNTBALANCE                  = 6003;
    public final static int                   						  	TAG_WS_TRADE_GETORDERBOOK                       = 6004;
    public final static int                   						  	TAG_WS_TRADE_GETORDERTRADEDETAILS               = 6005;
    public final static int                   						  	TAG_WS_TRADE_VALIDATEORDER                      = 6006;
    public final static int                   						  	TAG_WS_TRADE_SUBMITORDER                        = 6007;
    public final static int                   						  	TAG_WS_TRADE_CANCELORDER                        = 6008;
    public final static int                   						  	TAG_WS_TRADE_VALIDATEMODIFYORDER                = 6009;
    public final static int                   						  	TAG_WS_TRADE_SUBMITMODIFYORDER                  = 6010;
    
    
    
    //System
    public final static int                   						  	TAG_WS_HOLDIDAY_CHECK                  			= 8;
    /**
     * The single-digit tags cover session and system calls: login 5, logout 6, server maintenance
     * 7, holiday check 8 and streaming token 9.
     */
    public final static int                   						  	TAG_WS_GET_STREAMING_TOKEN                   	= 9;
    
    /**
     * Tags in the 8000 block sit apart from the 8 and 9 system tags above.
     */
    public final static int                   						  	TAG_WS_GET_ALL_TRADE                  			= 8000;
    public final static int                   						  	TAG_WS_REF_ID_MAPPING                  			= 8001;

    
    //Maintain message
    
    public final static int                   						  	TAG_WS_SERVER_MAINTAIN                      = 7; 
    
    // Http session

    public final static int                                             TAG_WS_USER_LOGIN                               = 5;
    public final static int                                             TAG_WS_USER_LOGOUT                              = 6;

    /**
     * Request method selectors held as ints rather than method-name strings.
     */
    public final static int                                             POST                                            = 2;
    public final static int                                             GET                                             = 1;

    public static final String                                          INFOCASTJSON_PREFIX                             = "INFOCASTJSON";

    /**
     * getCommaListOfSessionRequestURL joins these entries in declaration order, so each URL keeps
     * its position in the comma list. The inline comment beside each entry names the method or
     * quote endpoint it belongs to.
     */
    public static final String[] SESSION_REQUEST_URLS =
    {
    "https://trade.example/iweb/j_spring_cas_security_check",   // For web ws method
    "https://trade.example/scp/j_spring_cas_security_check",	    // For spc ws method
    "https://hkfeed.example/feed-hk/j_spring_cas_security_check",				// For HK quote.exe
    "https://mainland-feed.example/feed-cn/j_spring_cas_security_check",		// For CN quote.exe
    "https://trade.example/iwebi/j_spring_cas_security_check"					// For IC quote.exe			
    };

    /**
     * These service request tags are numbered separately from the TAG_WS_ tags and start again at
     * 1. Their values therefore coincide with numbers used elsewhere in this class, such as
     * TAG_WS_QUOTEMETER_MAMK and TAG_WS_QUOTEMETER_SZHK.
     */
    public static final int TAG_SERVICE_TICKET_REQUEST = 1;
    public static final int TAG_SERVICE_TRADING_SESSION_REQUEST = 2;
    public static final int TAG_SERVICE_STOCK_QUOTE_SESSION_REQUEST = 3;
    public static final int TAG_SERVICE_LOGIN_REQUEST = 4;
    public static final int TAG_SERVICE_MARKET_INFO_SESSION_REQUEST = 4; 

    public static final String cas_link = "https://trade.example/cas";

    public static final String                                          PUSH_SERVICE_BASE_LINK                       = "https://trade.example/iweb/ws";    

    public static final String                                          TICKETS_REQUEST_URL                              = "https://trade.example/cas/v1/ticketsExt";
    public static final String                                          SERVICE_TICKET_REQUEST_URL_FORMAT                = "https://trade.example/cas/v1/tickets/%s/grantServiceTicket";

    public static final String                                          PUSH_DEREGISTER_SERVICE_SUFFIX                   = "/push.deregister";
    public static final String                                          PUSH_REGISTER_SERVICE_SUFFIX                     = "/push.register";
    public static final String                    								PUSH_GET_TOKEN_LIST_SERVICE_SUFFIX               = "/push.getTokenList";
    public static final String 													  PUSH_GENERIC_CALL_SUFFIX 												= "/push.generic";     
    public static final String                                          OK                                              = "OK";
    public static final String                                          INVALID_INPUT                                   = "INVALID_INPUT";

    public static final String                                          TRY_TOO_MANY                                    = "TRY_TOO_MANY";

    /**
     * This value is computed in the static initializer from CustomApplication.getAppContext(). The
     * application context must be available before the first access that initializes this class,
     * otherwise initialization fails.
     */
    public static final String                                          upgrade_package_url                             = "https://play.google.com/store/apps/details?id="
                                                                                                                                  + CustomApplication.getAppContext().getPackageName();
    public static final int                                             CONNECTION_TIMEOUT                              = 30000;

    public static final String                                          ENABLE_TOUCH_LOGIN                              = "TouchLogin";
    public static final String                                          REF_ID_MAPPING                                  = "RefIdMapping";
    public static final String                                          UPDATE_DATE                                     = "UpdateDate";
    public static final String                                          USER_RECORD                                     = "UserRecord";

    public static final String                                          TWO_FACTOR_AUTH_OTP_SENT                            = "TWO_FACTOR_AUTH_OTP_SENT";																													
    public static final String                                          ERROR_BAD_TWO_FACTOR_AUTH_TOKEN                     = "BAD_TWO_FACTOR_AUTH_TOKEN";
    public static final String                                          ERROR_TWO_FACTOR_AUTH_TOKEN_REQUIRED                = "TWO_FACTOR_AUTH_TOKEN_REQUIRED";
    public static final String                                          ERROR_INVALID_STOCK                             	= "INVALID_STOCK";
    
    public static final String                                          TWO_FACTIR_AUTH_OTP_REQUEST_FAIL                = "TWO_FACTIR_AUTH_OTP_REQUEST_FAIL";


  /**
   * Builds a fresh logon URL on each call, because the device address is read again through
   * getLocalIpAddress every time. Both query values are URL-encoded with UTF-8 before they are
   * appended to the fixed prefix.
   */
  public static final String USER_LOGIN_URL() {
  	String tr = "";
  	
  	// The prefix ends with ip=, so the encoded address is appended directly after it, and
  	// device_info then follows as the next parameter.
  	String USER_LOGIN_URL = "https://trade.example/iweb/ws/user.logon?application_id=YOUR_APPLICATION_ID&ip=";
    
  	try {
  	    // URL encoding leaves dotted IPv4 text unchanged, while the colons of an IPv6 literal are
  	    // escaped; for example, fe80::1 becomes fe80%3A%3A1.
  	    String ip = URLEncoder.encode(getLocalIpAddress(),"utf-8");
  			// No substitution happens here: the bracketed tokens in the device_info template, such
  			// as [UDID] and [DEVICE_TOKEN], go into the URL as encoded literal text.
  			tr = USER_LOGIN_URL + ip + "&device_info="
  					+ URLEncoder.encode("{%E2%80%9C[PLATFORM]%E2%80%9D:{%E2%80%9Cname%E2%80%9D:%E2%80%9D[NAME]%E2%80%9D,%E2%80%9DUDID%E2%80%9D:%E2%80%9D[UDID]%E2%80%9D,%E2%80%9Ddevice_token%E2%80%9D:%E2%80%9D[DEVICE_TOKEN]%E2%80%9D}}","utf-8");
  	} catch (Exception e) {
  			
  	}
  
    // Any exception raised inside the try is swallowed and tr keeps its initial value. The caller
    // then receives an empty string instead of an exception.
    return tr;

  }
    /**
     * Getting the device's IP address from either the 3G or WiFi network.
     * @return the first non-loopback address found, or null if none
     */
    public static String getLocalIpAddress() {
        // A SocketException from listing the interfaces skips the loop and falls through to the
        // null return at the end.
        try {
            // Interfaces are checked in the order the enumeration returns them, and the first one
            // that yields a non-loopback address ends the search.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                List<InterfaceAddress> intlist = intf.getInterfaceAddresses();
                // An interface with no addresses is skipped and the loop moves to the next one.
                if(intlist.size()>0){
                    // The whole interface is skipped when the printed form of its address list
                    // contains p2p anywhere in it.
                    if(intlist.toString().indexOf("p2p")==-1) {
                    String ip;
                    if (intlist.size() > 1)
                        ip = intlist.get(1).getAddress().toString();
                    else
                        ip = intlist.get(0).getAddress().toString();
           
                    // Removes the first character, which is the slash that InetAddress.toString
                    // places before the address literal when no host name is held.
                    ip = ip.substring(1);
                    if(ip.equals("127.0.0.1"))
                        continue;
                    else
                        return ip;
                    }
                }
            }
        } catch (SocketException ex) {
            // Do nothing...
        }
        // Reached when no interface qualifies or listing the interfaces failed; USER_LOGIN_URL's
        // catch block absorbs whatever that leads to during encoding.
        return null;

    }
    /**
     * Joins SESSION_REQUEST_URLS with commas and no spaces; with the five entries above, the
     * result holds four commas.
     */
    public static String getCommaListOfSessionRequestURL() {
        int i = 0;
        StringBuffer _returnStr = new StringBuffer("");
        // The first entry is appended before the loop so that each comma goes between two entries,
        // never at the start or end.
        _returnStr.append(SESSION_REQUEST_URLS[i++]);

        while(i < SESSION_REQUEST_URLS.length) {
            _returnStr.append(",");
            _returnStr.append(SESSION_REQUEST_URLS[i++]);
        }

        return _returnStr.toString();
    }

    /**
     * Joins the given array the same way as the no-argument version. The array must hold at least
     * one element, because index 0 is read unconditionally. For example, a and b give a,b, while a
     * single-element array gives its element with no comma.
     */
    public static String getCommaListOfSessionRequestURL2(String[] SESSION_REQUEST_URL) {
        int i = 0;
        StringBuffer _returnStr = new StringBuffer("");
        _returnStr.append(SESSION_REQUEST_URL[i++]);

        while(i < SESSION_REQUEST_URL.length) {
            _returnStr.append(",");
            _returnStr.append(SESSION_REQUEST_URL[i++]);
        }

        return _returnStr.toString();
    }        
}
