/*
 * Checks the static reports of Karyon2AntiCheatBridge against values the test builds itself.
 * Expected SHA-256 hex strings are recomputed with MessageDigest. Signing certificates and
 * installed packages are set through the Robolectric package manager shadow, and Build fields
 * through ShadowBuild. Before each test, setUp clears the bridge's cached digests by reflection,
 * so a value cached in one test cannot leak into the next.
 */
package com.mivovo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Karyon2AntiCheatBridgeTest {
    /**
     * This application context is what every helper changes and what the bridge reads its package
     * and ApplicationInfo from.
     */
    private Context app;

    /** The bridge keeps its digests in static fields; each test starts with them empty. */
    @Before
    public void setUp() throws Exception {
        for (String name : new String[] {"sCachedDeviceId", "sCachedCertSha256", "sCachedApkSha256"}) {
            // getDeclaredField throws NoSuchFieldException if one of these private static fields
            // is renamed, so setUp fails before any test runs.
            Field f = Karyon2AntiCheatBridge.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, "");
        }
        app = RuntimeEnvironment.getApplication();
    }

    private static String sha256(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // %02x gives two lowercase hex digits per byte, and a negative byte such as (byte) 0xA5
        // prints as a5, so a 32-byte digest gives the 64 characters that
        // deviceIdIsStableLowercaseHex matches.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private void sign(byte[] cert) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(cert)});
        // Writes signingInfo into the package info the shadow keeps for this app, so the bridge's
        // next lookup sees exactly one certificate with these bytes.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = info;
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Only packageName is set; the scan test relies on the name alone.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void plainDevice() {
        // Sets every Build field that the tests change to values for which detectEmulator returns
        // false, as the first assertion of detectsEmulatorBuilds requires.
        ShadowBuild.setFingerprint("google/oriole/oriole:14/release-keys");
        ShadowBuild.setModel("Pixel 6");
        ShadowBuild.setHardware("oriole");
        ShadowBuild.setProduct("oriole");
        ShadowBuild.setBrand("google");
    }

    @Test
    public void deviceIdIsStableLowercaseHex() {
        String id = Karyon2AntiCheatBridge.getDeviceId(app);
        assertTrue(id, id.matches("[0-9a-f]{64}"));
        assertEquals(id, Karyon2AntiCheatBridge.getDeviceId(app));
    }

    @Test
    public void certDigestHashesSigningCertificate() throws Exception {
        // Before sign() runs, the app's package info has no signing certificate, and the bridge
        // returns an empty result instead of throwing.
        assertEquals("", Karyon2AntiCheatBridge.getApkCertSha256(app));
        byte[] cert = {1, 2, 3, (byte) 0xA5};
        sign(cert);
        // The digest covers only the raw certificate bytes, 01 02 03 A5, with nothing wrapped
        // around them.
        assertEquals(sha256(cert), Karyon2AntiCheatBridge.getApkCertSha256(app));
    }

    @Test
    public void apkDigestHashesSourceFile() throws Exception {
        File apk = File.createTempFile("base", ".apk");
        byte[] data = new byte[70000];
        data[69999] = 7;
        Files.write(apk.toPath(), data);
        // A sourceDir that does not exist gives an empty result, not an exception; the real file
        // has 70000 bytes and a 7 at index 69999, so hashing only part of it would not match.
        app.getApplicationInfo().sourceDir = apk.getPath() + ".missing";
        assertEquals("", Karyon2AntiCheatBridge.getApkFileSha256(app));
        app.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals(sha256(data), Karyon2AntiCheatBridge.getApkFileSha256(app));
    }

    @Test
    public void detectsEmulatorBuilds() {
        plainDevice();
        assertFalse(Karyon2AntiCheatBridge.detectEmulator());
        // Each marker is tested alone: first hardware "goldfish", then, with hardware set back to
        // "oriole", the fingerprint "Generic/sdk/x86"; either one is enough.
        ShadowBuild.setHardware("goldfish");
        assertTrue(Karyon2AntiCheatBridge.detectEmulator());
        ShadowBuild.setHardware("oriole");
        ShadowBuild.setFingerprint("Generic/sdk/x86");
        assertTrue(Karyon2AntiCheatBridge.detectEmulator());
    }

    @Test
    public void scanReportsDebuggableEmulator() {
        ShadowBuild.setFingerprint("generic/sdk_gphone/emu");
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The expected report is a flag value, "|", a debuggable flag of 1, "|", then findings
        // that each end with ";"; the flag value is compared exactly as written.
        assertEquals("17301504|1|debuggable_apk;", Karyon2AntiCheatBridge.scanEnvironment(app));
    }

    @Test
    public void scanReportsCheatHookAndForeignCertificate() throws Exception {
        plainDevice();
        install("com.xmodgame");
        install("com.forpda.lp");
        install("org.lsposed.manager");
        byte[] cert = {9, 9, 9};
        sign(cert);
        // 0x40 | 0x20 | 0x10 is 112, so the report starts "112|0|"; cert= carries the first 12 hex
        // characters of the digest, and only com.forpda.lp and org.lsposed.manager are named, in
        // that order, although com.xmodgame is installed too.
        String expected = (0x40 | 0x20 | 0x10) + "|0|cert=" + sha256(cert).substring(0, 12)
                + ";pkg=com.forpda.lp;hook=org.lsposed.manager;";
        assertEquals(expected, Karyon2AntiCheatBridge.scanEnvironment(app));
    }
}
