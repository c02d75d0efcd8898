package org.calriro.core;

public final class BuildConfig {
    public static final String APPLICATION_ID = "org.calriro.core";
    public static final String BUILD_TYPE = "releaseForOwnerSigning";
    public static final boolean DEBUG = false;
    public static final boolean MISSION_PACKS_ENABLED = false;
    public static final String PACK_PUBLIC_KEY_B64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEEUnhYEqO1cZSmf3m9z60UkTxe2/LNipvY94HQjfEtJqTnMKdlx0gjzOcdUZB2CNI4Af+a7UnTcx2xY1xeDMNtg==";
    public static final int VERSION_CODE = 174;
    public static final String VERSION_NAME = "1.0.1";
}
