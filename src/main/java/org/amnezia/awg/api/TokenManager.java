/*
 * Stores the JWT and username in a SecureKv store behind one process-wide instance. The instance
 * is created lazily with double-checked locking, or warmed on a background thread by preload. On
 * first creation with available storage, any token and username are copied from an older
 * EncryptedSharedPreferences file, that file is cleared, and a marker is written so the copy runs
 * once. isLoggedIn only checks that a token is present.
 */
package org.amnezia.awg.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TokenManager {
    public static final Companion Companion = new Companion(null);
    private static final String KEY_ALIAS = "pz_secure_jwt_v2";
    private static final String KEY_TOKEN = "jwt_token";
    private static final String KEY_USERNAME = "username";
    private static final String LEGACY_PREFS = "pz_secure_prefs";
    private static final String MIGRATION_FLAG = "_migrated_from_v1";
    private static final String NEW_PREFS = "pz_secure_v2";
    private static final String TAG = "PZ/TokenManager";
    /**
     * Volatile so the unlocked read in getInstance sees a fully built instance published by
     * another thread.
     */
    private static volatile TokenManager instance;
    private final SecureKv secure;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public static void runPreload(Context context) {
            preload$lambda$2(context);
        }

        private static final void preload$lambda$2(Context context) {
            TokenManager.Companion.getInstance(context);
        }

        /**
         * The first check runs without the lock, and the lock on the Companion is taken only while
         * the instance is null. The second check stops two threads from both building one. The
         * application context keeps the singleton from holding an activity.
         */
        public final TokenManager getInstance(Context context) {
            TokenManager tokenManager = TokenManager.instance;
            if (tokenManager == null) {
                synchronized (this) {
                    tokenManager = TokenManager.instance;
                    if (tokenManager == null) {
                        Context applicationContext = context.getApplicationContext();
                        tokenManager = new TokenManager(applicationContext);
                        TokenManager.instance = tokenManager;
                    }
                }
            }
            return tokenManager;
        }

        public final void preload(Context context) {
            if (TokenManager.instance != null) {
                return;
            }
            // When an instance exists this returns at once. Otherwise a daemon thread builds it,
            // so construction and migration run off the caller's thread without keeping the
            // process alive. Two racing preloads may start two threads, but the lock still yields
            // one instance.
            Thread thread = new Thread(() -> runPreload(context), "TokenManager-preload");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private final void migrateLegacyIfPresent(Context context) {
        SharedPreferences legacyPrefs;
        try {
            MasterKey.Builder keyBuilder = new MasterKey.Builder(context);
            keyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
            legacyPrefs = EncryptedSharedPreferences.create(context, LEGACY_PREFS, keyBuilder.build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            // Any exception from opening the legacy file is logged and treated as nothing to
            // migrate.
            Log.i(TAG, "Legacy EncryptedSharedPreferences not openable; nothing to migrate", e);
            legacyPrefs = null;
        }
        if (legacyPrefs != null) {
            try {
                String token = legacyPrefs.getString("jwt_token", null);
                if (token != null) {
                    this.secure.put("jwt_token", token);
                }
                String username = legacyPrefs.getString("username", null);
                if (username != null) {
                    this.secure.put("username", username);
                }
                // The legacy file is cleared even when it held neither key. An exception in any
                // step is logged, and the constructor still writes the marker afterwards.
                SharedPreferences.Editor editor = legacyPrefs.edit();
                editor.clear();
                editor.apply();
                Log.i(TAG, "Migrated tokens from legacy EncryptedSharedPreferences");
            } catch (Exception e) {
                Log.w(TAG, "Legacy migration partially failed; proceeding", e);
            }
        }
    }

    /** Kotlin callers reach the companion's members through these two. */
    public static TokenManager getInstance(Context context) {
        return Companion.getInstance(context);
    }

    public static void preload(Context context) {
        Companion.preload(context);
    }

    public final void clearToken() {
        // Removes the token and the username together.
        this.secure.remove("jwt_token", "username");
    }

    public final String getToken() {
        return this.secure.get("jwt_token");
    }

    public final String getUsername() {
        return this.secure.get("username");
    }

    public final boolean isLoggedIn() {
        // Only presence is checked; the token's content and expiry are not examined.
        return getToken() != null;
    }

    public final boolean isSecureStorageAvailable() {
        return this.secure.isAvailable();
    }

    public final boolean saveToken(String token) {
        // Returns SecureKv's success flag.
        return this.secure.put("jwt_token", token);
    }

    public final boolean saveUsername(String username) {
        return this.secure.put("username", username);
    }

    public TokenManager(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.secure = new SecureKv(applicationContext, NEW_PREFS, KEY_ALIAS);
        // Migration runs only when storage is available and the marker is not "v1". The marker is
        // written after migration whatever its outcome, so a failed copy is not retried. With
        // storage unavailable neither step runs, and the check repeats on a later construction.
        if (this.secure.isAvailable() && !Intrinsics.areEqual(this.secure.get("_migrated_from_v1"), "v1")) {
            Context migrationContext = context.getApplicationContext();
            migrateLegacyIfPresent(migrationContext);
            this.secure.put("_migrated_from_v1", "v1");
        }
    }
}
