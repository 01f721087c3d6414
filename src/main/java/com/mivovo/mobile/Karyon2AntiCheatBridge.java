/*
 * Collects device and package signals for an anti-cheat layer: a hashed device ID, SHA-256 hashes
 * of the signing certificate and of the APK file, and a bitmask scan of the runtime environment.
 * Each of the three hash getters keeps a 64-character hex result in a volatile static field, so
 * later calls skip PackageManager, MediaDrm and file reads. An empty result is not stored, so the
 * next call tries again. scanEnvironment combines emulator heuristics, debugger checks, a
 * certificate comparison through getApkCertSha256, package lookups and root paths into one
 * "flags|emulator|details" string.
 */
package com.mivovo.mobile;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.media.MediaDrm;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

public final class Karyon2AntiCheatBridge {

    private static final String PREFS = "mivovo_ac_prefs";
    private static final String KEY_INSTALL_ID = "install_uuid";
    /**
     * Lowercase hex SHA-256 of the expected signing certificate; scanEnvironment compares it
     * case-insensitively with getApkCertSha256, so its format must stay 64 hex characters.
     */
    private static final String EXPECTED_RELEASE_CERT_SHA256 =
            "9c65ea0883264d03f955599420bc0aed553eabd1621e5062ef9661fa1e95434a";

    /**
     * Each flag is a distinct bit ORed into the scan's integer, so a reader can test each one with
     * a mask; reusing a bit would merge two findings.
     */
    private static final int FLAG_DEBUGGER = 0x1;
    private static final int FLAG_FRIDA_HOOK = 0x10;
    private static final int FLAG_GAMEGUARDIAN = 0x20;
    private static final int FLAG_APK_SIG_TAMPER = 0x40;
    private static final int FLAG_INFO_EMULATOR = 0x1000000;
    private static final int FLAG_ROOT_DETECTED = 0x10000;
    private static final int FLAG_DEBUGGABLE = 0x80000;

    /**
     * The first installed package from this list sets FLAG_GAMEGUARDIAN and ends the loop, so at
     * most one name reaches the details.
     */
    private static final String[] CHEAT_PACKAGES = new String[] {
            "catch_.me_.if_.you_.can_",
            "com.chelpus.lackypatch",
            "com.dimonvideo.luckypatcher",
            "com.forpda.lp",
            "com.android.vending.billing.InAppBillingService.LOCK",
            "com.android.vending.billing.InAppBillingService.LACK",
            "org.sbtools.gamehack",
            "com.cih.game_cih",
            "org.cheatengine.cegui",
            "com.killerapp.gamekiller",
            "cn.mc.sq",
            "com.xmodgame"
    };

    /**
     * Same first-match rule as CHEAT_PACKAGES, setting FLAG_FRIDA_HOOK and writing
     * "hook=<package>;".
     */
    private static final String[] HOOK_PACKAGES = new String[] {
            "de.robv.android.xposed.installer",
            "org.lsposed.manager",
            "org.meowcat.edxposed.manager"
    };

    /**
     * Only existence is checked; the first hit sets FLAG_ROOT_DETECTED and stops the loop, and no
     * path is written to the details.
     */
    private static final String[] ROOT_PATHS = new String[] {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/su/bin/su"
    };

    /**
     * An empty string means not computed yet; a value counts as cached only at length 64, the size
     * of a hex SHA-256. volatile makes a value written on one thread visible to others, but two
     * threads racing may both compute, and the last write wins.
     */
    private static volatile String sCachedDeviceId = "";
    private static volatile String sCachedCertSha256 = "";
    private static volatile String sCachedApkSha256 = "";

    private Karyon2AntiCheatBridge() {}

    /**
     * Returns "" on any failure, which the callers' length-64 checks treat as not cached.
     */
    private static String sha256String(String input) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            return toHexLower(d);
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Each byte becomes two lowercase hex characters, high nibble first, so a 32-byte digest
     * yields 64 characters; a null input gives "".
     */
    private static String toHexLower(byte[] data) {
        if (data == null) return "";
        char[] hex = "0123456789abcdef".toCharArray();
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking undoes Java's signed bytes: 0xA5 is -91, masks to 165, and becomes 'a'
            // (165>>>4 = 10) then '5' (165&15 = 5); without the mask a negative shift index would
            // overflow the table.
            int v = data[i] & 0xFF;
            out[i * 2] = hex[v >>> 4];
            out[i * 2 + 1] = hex[v & 0x0F];
        }
        return new String(out);
    }

    @SuppressWarnings("deprecation")
    private static String getWidevineUniqueIdHex() {
        try {
            // Widevine DRM scheme UUID
            UUID wv = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            // The constructor throws where this scheme is unsupported, which the outer catch turns
            // into ""; finally releases the DRM session on every path once it exists.
            MediaDrm drm = new MediaDrm(wv);
            try {
                byte[] id = drm.getPropertyByteArray("deviceUniqueId");
                // A missing ID leaves an empty field in the device ID material rather than failing
                // it.
                if (id == null || id.length <= 0) return "";
                return toHexLower(id);
            } finally {
                drm.release();
            }
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Hashes a pipe-joined string of a version prefix, the Android ID, the Widevine ID and six
     * Build fields; changing the prefix, a field or their order changes every device's ID.
     */
    public static String getDeviceId(Context ctx) {
        if (sCachedDeviceId != null && sCachedDeviceId.length() == 64) return sCachedDeviceId;
        try {
            Context app = ctx.getApplicationContext();
            String androidId = "";
            try {
                androidId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Throwable ignored) {}
            String widevine = getWidevineUniqueIdHex();
            String material =
                    "K2AND_DEV_V2"
                            + "|" + (androidId != null ? androidId : "")
                            + "|" + widevine
                            + "|" + Build.BRAND
                            + "|" + Build.MANUFACTURER
                            + "|" + Build.MODEL
                            + "|" + Build.DEVICE
                            + "|" + Build.BOARD
                            + "|" + Build.HARDWARE;
            sCachedDeviceId = sha256String(material);
            return sCachedDeviceId;
        } catch (Throwable ignored) {
            // Reached when ctx or the context lookup throws; this fingerprint-only hash is not
            // cached, so the next call retries the full material.
            return sha256String("K2AND_FALLBACK|" + Build.FINGERPRINT);
        }
    }

    /**
     * Hashes the encoded bytes of element 0 of the signer array and caches the hex; no signers or
     * any exception returns "", for which scanEnvironment sets no tamper flag.
     */
    public static String getApkCertSha256(Context ctx) {
        if (sCachedCertSha256 != null && sCachedCertSha256.length() == 64) return sCachedCertSha256;
        try {
            Context app = ctx.getApplicationContext();
            PackageManager pm = app.getPackageManager();
            Signature[] sigs = null;
            // GET_SIGNING_CERTIFICATES and SigningInfo need API 28; older releases fall back to
            // the deprecated GET_SIGNATURES field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo pi = pm.getPackageInfo(
                        app.getPackageName(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = pi.signingInfo;
                if (si != null) {
                    sigs = si.hasMultipleSigners()
                            ? si.getApkContentsSigners()
                            : si.getSigningCertificateHistory();
                }
            } else {
                PackageInfo pi = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
                sigs = pi.signatures;
            }
            if (sigs == null || sigs.length <= 0) return "";
            byte[] d = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
            sCachedCertSha256 = toHexLower(d);
            return sCachedCertSha256;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** APK dosyasının SHA-256 özeti. */
    public static String getApkFileSha256(Context ctx) {
        // Streams the installed APK at sourceDir through a 64 KiB buffer, so the file is never
        // held whole in memory; the digest is taken only after the last read.
        if (sCachedApkSha256 != null && sCachedApkSha256.length() == 64) return sCachedApkSha256;
        try {
            String sourceDir = ctx.getApplicationInfo().sourceDir;
            if (sourceDir == null || sourceDir.isEmpty()) return "";
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            try (FileInputStream fis = new FileInputStream(sourceDir)) {
                int len;
                while ((len = fis.read(buf)) > 0) {
                    md.update(buf, 0, len);
                }
            }
            sCachedApkSha256 = toHexLower(md.digest());
            return sCachedApkSha256;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Any exception, including a missing package, counts as not installed.
     */
    private static boolean isPackageInstalled(PackageManager pm, String pkg) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Case-insensitive substring tests on five Build fields, with null fields treated as ""; one
     * hit is enough, e.g. hardware "ranchu" returns true whatever the other fields hold.
     */
    public static boolean detectEmulator() {
        String fp = Build.FINGERPRINT != null ? Build.FINGERPRINT : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        String hw = Build.HARDWARE != null ? Build.HARDWARE : "";
        String product = Build.PRODUCT != null ? Build.PRODUCT : "";
        String brand = Build.BRAND != null ? Build.BRAND : "";
        return fp.toLowerCase(Locale.US).contains("generic")
                || fp.toLowerCase(Locale.US).contains("vbox")
                || fp.toLowerCase(Locale.US).contains("test-keys")
                || model.toLowerCase(Locale.US).contains("emulator")
                || model.toLowerCase(Locale.US).contains("sdk")
                || hw.toLowerCase(Locale.US).contains("goldfish")
                || hw.toLowerCase(Locale.US).contains("ranchu")
                || hw.toLowerCase(Locale.US).contains("vbox86")
                || hw.toLowerCase(Locale.US).contains("ttvm")
                || product.toLowerCase(Locale.US).contains("sdk")
                || product.toLowerCase(Locale.US).contains("vbox")
                || product.toLowerCase(Locale.US).contains("nox")
                || brand.toLowerCase(Locale.US).contains("generic");
    }

    /**
     * Result format is decimal flags, "1" or "0" for emulator, then semicolon-terminated details;
     * e.g. an attached debugger on an emulator with nothing else gives 16777216|1 =
     * "16777217|1|java_dbg;".
     */
    public static String scanEnvironment(Context ctx) {
        int flags = 0;
        StringBuilder sb = new StringBuilder();
        boolean emu = detectEmulator();
        // Set before the try so the emulator bit survives an exception; bits set before a failure
        // inside the try also remain.
        if (emu) flags |= FLAG_INFO_EMULATOR;
        try {
            Context app = ctx.getApplicationContext();

            // Java-level debugger (JDWP)
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                flags |= FLAG_DEBUGGER;
                sb.append("java_dbg;");
            }
            if ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                flags |= FLAG_DEBUGGABLE;
                sb.append("debuggable_apk;");
            }

            // APK sig tamper
            String certHex = getApkCertSha256(app);
            // Only a full 64-character hash that differs from the expected one sets the tamper
            // bit, and just its first 12 hex characters go into the details.
            if (certHex != null && certHex.length() == 64
                    && !EXPECTED_RELEASE_CERT_SHA256.equalsIgnoreCase(certHex)) {
                flags |= FLAG_APK_SIG_TAMPER;
                sb.append("cert=").append(certHex.substring(0, 12)).append(';');
            }

            // Java-level Cheat / Hook package scan
            PackageManager pm = app.getPackageManager();
            for (String pkg : CHEAT_PACKAGES) {
                if (isPackageInstalled(pm, pkg)) {
                    flags |= FLAG_GAMEGUARDIAN;
                    sb.append("pkg=").append(pkg).append(';');
                    break;
                }
            }
            for (String pkg : HOOK_PACKAGES) {
                if (isPackageInstalled(pm, pkg)) {
                    flags |= FLAG_FRIDA_HOOK;
                    sb.append("hook=").append(pkg).append(';');
                    break;
                }
            }

            // Java-level root path scan
            for (String p : ROOT_PATHS) {
                if (new File(p).exists()) {
                    flags |= FLAG_ROOT_DETECTED;
                    break;
                }
            }
            // Checked after the path loop and sets the same root bit, so either source alone is
            // enough.
            if (isPackageInstalled(pm, "com.topjohnwu.magisk")) {
                flags |= FLAG_ROOT_DETECTED;
            }
        } catch (Throwable ignored) {}
        return String.valueOf(flags) + "|" + (emu ? "1" : "0") + "|" + sb.toString();
    }
}
