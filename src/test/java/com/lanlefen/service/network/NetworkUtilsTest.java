/*
 * Tests for the static helpers in NetworkUtils. They cover the string a request signature is built
 * from, the Base64 Content-MD5 of a body, signatures over signing strings, gzip packing, a device
 * id that must survive a cleared in-memory copy, URL escaping, model and device names, and writing
 * a byte frame to a file. HELLO serves as the request body throughout.
 */
package com.lanlefen.service.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {

    private static final byte[] HELLO = "hello".getBytes(StandardCharsets.UTF_8);
    /**
     * The getContentMD5 result expected for HELLO; it also appears as the body line of the
     * expected signing string.
     */
    private static final String HELLO_MD5 = "NWQ0MTQwMmFiYzRiMmE3NmI5NzE5ZDkxMTAxN2M1OTI=";

    @Test
    public void stringToSignListsSignedHeadersSortedWithoutWhitelist() throws Exception {
        // openConnection does not connect here; the object only carries the request properties the
        // signer reads.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/anchors").openConnection();
        connection.setRequestProperty("Signature-Headers", "X-Nonce,App-Key,X-Date");
        connection.setRequestProperty("X-Nonce", "n1");
        connection.setRequestProperty("App-Key", "key");
        connection.setRequestProperty("X-Date", "d1");

        // The first line reads POST although no method was set. X-Date sorts before X-Nonce, each
        // value sits in square brackets, and App-Key, though listed, gets no line. The header list
        // closes the string unchanged.
        assertEquals("POST\n" + HELLO_MD5 + "\nX-Date:[d1]\nX-Nonce:[n1]\nX-Nonce,App-Key,X-Date",
                NetworkUtils.getStringToSign(HELLO, "X-Nonce,App-Key,X-Date", connection));
    }

    @Test
    public void signaturesAreHmacSha256OfTheSigningString() {
        assertEquals(HELLO_MD5, NetworkUtils.getContentMD5(HELLO));
        // The two-argument overload signs a ready-made string; the four-argument one builds its
        // string from method, MD5 and path with query, as the notes below describe.
        assertEquals("8HyVvAb8gvtUjpFc6dNyA96/qiR3wWIWK6XfttgEcyk=",
                NetworkUtils.generateSignature("POST\nabc\n/anchors", "secret"));
        // The query is signed sorted, and an empty MD5 leaves an empty line.
        assertEquals("WfsnDommCEN3ImPDFKz+ZCNNMtu76qDk9ndPMVlaW14=",
                NetworkUtils.generateSignature("GET", null, "/anchors?b=2&a=1", "secret"));
        // A method other than the four adds no line.
        assertEquals("9KIiWn7abU/ecnx5x2c0aiit6sFhIC2qqplN8cNLMrc=",
                NetworkUtils.generateSignature("PATCH", "", "/anchors", "secret"));
    }

    @Test
    public void gZipReadsBack() throws Exception {
        // The output must be a complete gzip stream, since the standard reader must give HELLO
        // back byte for byte.
        byte[] zipped = NetworkUtils.gZip(HELLO);

        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            assertArrayEquals(HELLO, in.readAllBytes());
        }
    }

    @Test
    public void deviceIdIsKeptAcrossStarts() {
        NetworkUtils.setDeviceID(RuntimeEnvironment.getApplication());
        String id = NetworkUtils.getDeviceID();
        assertEquals(36, id.length());

        // Clearing the static field mimics a fresh process, so the second call returns the same id
        // only if it recovers it from storage outside that field.
        ReflectionHelpers.setStaticField(NetworkUtils.class, "OpenUDID", null);
        NetworkUtils.setDeviceID(RuntimeEnvironment.getApplication());

        assertEquals(id, NetworkUtils.getDeviceID());
    }

    @Test
    public void deviceAndTextHelpers() throws Exception {
        // Form-style escaping: a space becomes "+" and "&" becomes "%26".
        assertEquals("a+b%26c", NetworkUtils.escapeURL("a b&c"));
        ShadowBuild.setModel(" Model X 2 ");
        // Every space is removed, inner ones included: " Model X 2 " gives "ModelX2".
        assertEquals("ModelX2", NetworkUtils.getModel());
        BluetoothAdapter.getDefaultAdapter().setName("Guide Phone");
        // The name comes from the default Bluetooth adapter.
        assertEquals("Guide Phone", NetworkUtils.getName());

        // A path relative to the working directory; saveFile is expected to write the name plus
        // ".txt" under sdcard/test.
        File dir = new File("sdcard/test");
        dir.mkdirs();
        try {
            NetworkUtils.saveFile("frame", HELLO);
            assertArrayEquals(HELLO, Files.readAllBytes(new File(dir, "frame.txt").toPath()));
        } finally {
            new File(dir, "frame.txt").delete();
            dir.delete();
            dir.getParentFile().delete();
        }
    }
}
