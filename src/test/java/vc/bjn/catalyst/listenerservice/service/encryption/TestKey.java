package vc.bjn.catalyst.listenerservice.service.encryption;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Cipher;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * A key pair made for the tests: the private key in a PKCS#8 PEM file, passwords encrypted the
 * way the cloud stores them, and a Spring context of given beans that decrypts with that key.
 */
public final class TestKey {

    private static KeyPair pair;
    private static Path file;

    private TestKey() {
    }

    /** The PEM file of the private key, made on first use. */
    public static synchronized Path file() throws Exception {
        if (file == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            pair = generator.generateKeyPair();
            file = Files.createTempFile("test-private-key", ".pem");
            file.toFile().deleteOnExit();
            Files.write(file, ("-----BEGIN PRIVATE KEY-----\n"
                    + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
                    + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));
        }
        return file;
    }

    public static String encrypt(String password) throws Exception {
        file();
        Cipher cipher = Cipher.getInstance(PasswordDecryptionService.CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    /** A context of the classes plus PasswordDecryptionService, with this key as encryption.private_key_file. */
    public static AnnotationConfigApplicationContext context(Class<?>... classes) throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Collections.singletonMap("encryption.private_key_file", file().toString())));
        context.register(PasswordDecryptionService.class);
        context.register(classes);
        context.refresh();
        return context;
    }
}
