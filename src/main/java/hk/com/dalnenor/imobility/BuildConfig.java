package hk.com.dalnenor.imobility;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "hk.com.amtd.imobility";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "amtd";
  public static final int VERSION_CODE = 180;
  public static final String VERSION_NAME = "1.4.19-release.2";

  public static final String CO_ID = "AMTD";
  public static final boolean ReqNeedPass = false;
  public static final String DomainIClickMAMK = "https://cnquote.vendor.example/quote-shhk-broker";
  public static final String DomainIClickSEHK = "https://quote.vendor.example/quote-broker";
  public static final String DomainBase = "https://inv.vendor.example";
  public static final boolean encryptPass=true;
  public static final boolean enableTouch=false;
  public static final boolean enableSecurityCheck=false;
  public static final String uri_2fa= "com.amtd.amtdtoken";
  public static final boolean enableGCM = false;
  public static final boolean enableStream = false;
  public static final boolean enableScreenCap = true;
  public static final boolean enableCertificatePinnedHttpClient= true;
}
