package vc.bjn.catalyst.listenerservice.service.encryption;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;

/**
 * Decrypts endpoint passwords, which arrive as Base64 of RSA/ECB/PKCS1Padding ciphertext, with the
 * enterprise's PKCS#8 private key (PEM or DER) in the file named by {@code encryption.private_key_file}.
 * The file is read on each call, so a key uploaded later is picked up.
 */
@Service
public class PasswordDecryptionService {

    static final String CIPHER = "RSA/ECB/PKCS1Padding";

    @Value("${encryption.private_key_file:}")
    private String privateKeyFile;

    public PasswordDecryptionService() {
        super();
    }

    /**
     * Sets the key file directly, without Spring injection.
     */
    PasswordDecryptionService(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    /**
     * @return the endpoint's plain password, or the stored value itself when it is null or empty
     * @throws EncryptionException if the key cannot be read or the password cannot be decrypted
     */
    public String decryptPassword(Endpoint endpoint) throws EncryptionException {
        return decrypt(endpoint.getPassword());
    }

    /**
     * @return the plain text of a Base64 ciphertext, or the value itself when it is null or empty
     * @throws EncryptionException if the key cannot be read or the text cannot be decrypted
     */
    public String decrypt(String encrypted) throws EncryptionException {
        // A null or empty stored password is passed through without reading the key.
        if (!StringUtils.hasLength(encrypted)) {
            return encrypted;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The key file is read again on every call.
            cipher.init(Cipher.DECRYPT_MODE, readPrivateKey());
            // The MIME decoder accepts Base64 split across lines. Bad Base64 throws
            // IllegalArgumentException, which is reported as an EncryptionException below.
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptionException("Unable to decrypt a password with the key in " + privateKeyFile, e);
        }
    }

    private PrivateKey readPrivateKey() throws EncryptionException, GeneralSecurityException {
        // An empty setting, the default, means no key is configured.
        if (!StringUtils.hasText(privateKeyFile)) {
            throw new EncryptionException("No private key file set (encryption.private_key_file)");
        }
        byte[] keyBytes;
        try {
            keyBytes = Files.readAllBytes(Paths.get(privateKeyFile));
        } catch (IOException e) {
            throw new EncryptionException("Unable to read private key file " + privateKeyFile, e);
        }
        String text = new String(keyBytes, StandardCharsets.US_ASCII);
        // PEM text is found by its marker; otherwise the file is taken as DER.
        if (text.contains("-----BEGIN")) {
            // Strips the BEGIN and END lines. The MIME decoder skips line breaks and other
            // characters outside the Base64 alphabet.
            keyBytes = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
        }
        // Accepts only a PKCS#8 RSA key; any other form throws a GeneralSecurityException, which
        // decrypt reports.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    }
}
