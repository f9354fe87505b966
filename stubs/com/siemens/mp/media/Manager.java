/*
 * Stand-in for the Siemens media API's Manager, which no registry serves. It reads the MIDI
 * bytes from a stream, or from a "file://" URL on the Siemens drive stand-in, into a Player.
 */
package com.siemens.mp.media;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Manager {
    public static Player createPlayer(String url) throws IOException, MediaException {
        String name = url.startsWith("file://") ? url.substring(7) : url;
        return createPlayer(new FileInputStream(com.siemens.mp.io.File.resolvePath(name)), "audio/midi");
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        stream.close();
        return new Player(bytes.toByteArray());
    }
}
