package com.belmedor.app;

/** Valeurs injectées par Gradle selon le flavor. */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.sousdeymada.app";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "mada";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    // Injectées depuis le flavor
    public static final String SITE_URL  = "http://site.example";
    public static final String SITE_HOST = "site.example";
    // Adresse du site quand son nom ne se résout pas (repli DNS) : ici, cette machine.
    public static final String SITE_IP   = "127.0.0.1";
    public static final String CURRENCY  = "MGA";
    public static final String COUNTRY   = "MG";
}
