package com.elvarex.cloudstream3;

// This is a generated class. DO NOT EDIT, MODIFY, OR REMOVE.
public final class BuildConfig {
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.jetstream";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "stable";

    public static final int VERSION_CODE = 75;

    public static final String VERSION_NAME = "4.9.6";

    public static final long BUILD_DATE = 1791645491426L;

    public static final String TMDB_API_KEY = "YOUR_TMDB_API_KEY";

    public static final String ANILIST_KEY = "null";

    public static final String MAL_KEY = "null";

    public static final String SIMKL_CLIENT_ID = "null";

    public static final String SIMKL_CLIENT_SECRET = "null";

    public static final String OPENSUBTITLES_API_KEY = "YOUR_OPENSUBTITLES_API_KEY";
}
