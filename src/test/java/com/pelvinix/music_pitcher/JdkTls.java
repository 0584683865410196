package com.pelvinix.music_pitcher;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test helper: the JDK's TLS for a test's own HTTPS ends on this machine, with a throw-away EC
 * certificate made by the JDK's keytool, which is the key and the only certificate trusted.
 * While it is open, Robolectric's Conscrypt provider is set aside: the JDK's TLS would set itself
 * up with Conscrypt's elliptic curves, which breaks it for the rest of the run.
 */
public final class JdkTls implements Closeable {

    public final SSLContext context;
    private Provider conscrypt;
    private int conscryptAt;

    /** The arguments go to keytool, e.g. "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1". */
    public JdkTls(String... certificate) throws Exception {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().startsWith("Conscrypt")) {
                conscrypt = providers[i];
                conscryptAt = i + 1;
                Security.removeProvider(conscrypt.getName());
            }
        }
        File keys = new File(Files.createTempDirectory("jdk-tls").toFile(), "keys.p12");
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "local", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "storepass", "-keypass", "storepass"));
        command.addAll(List.of(certificate));
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "storepass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, "storepass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(store);
        context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    @Override
    public void close() {
        if (conscrypt != null) Security.insertProviderAt(conscrypt, conscryptAt);
        conscrypt = null;
    }
}
