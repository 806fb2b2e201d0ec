package com.garromex.app;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garromex.app";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 33;
    public static final String VERSION_NAME = "1.7.1-beta.2";

    public static final boolean FEATURE_N3DS = true;
    public static final boolean FEATURE_WII = false;
    public static final boolean FEATURE_PC_GAMES = false;
    public static final String SCREENSCRAPER_DEV_ID = "YOUR_SCREENSCRAPER_DEV_ID";
    public static final String SCREENSCRAPER_DEV_PASSWORD = "YOUR_SCREENSCRAPER_DEV_PASSWORD";

    public static final boolean FEATURE_MYSTERY_DUNGEON = true;

    public static final boolean FEATURE_COOP = false;
    public static final boolean FEATURE_SHINY_HUNT = true;
    public static final boolean FEATURE_HOME_TAB = true;
    public static final boolean FEATURE_SCREENSCRAPER = true;
    public static final boolean FEATURE_GAME_KITS = true;
    public static final boolean FEATURE_MODERN_LOOK = true;
    public static final boolean FEATURE_SPOILER_FREE = true;
    public static final boolean FEATURE_KEEP_BLOCKED = false;
    public static final boolean FEATURE_MISSIONS = true;
    public static final boolean FEATURE_SAVE_EDITOR_HACKS = true;
    public static final boolean FEATURE_GAME_SETTINGS = true;
    public static final boolean FEATURE_SETTINGS_PLUS = true;
    public static final boolean FEATURE_CLOUDSYNC = false;

    public static final boolean FEATURE_ALLOW_BLOCKED = false;

    // Co-op relay base URL; empty when none is configured.
    public static final String COOP_RELAY_URL = "";

    public static final boolean CRASHLYTICS = true;
    // Firebase configuration values.
    public static final String FIREBASE_PROJECT = "garromex";
    public static final String FIREBASE_API_KEY = "";
    public static final String FIREBASE_BUCKET = "";
    // Google Sign-In web client id.
    public static final String GOOGLE_WEB_CLIENT_ID = "";
}
