package vc.bjn.catalyst.listenerservice.service.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;

class PasswordDecryptionServiceTest {

    @Test
    void decryptsWhatThePublicKeyEncrypted() throws Exception {
        PasswordDecryptionService service = new PasswordDecryptionService(TestKey.file().toString());
        Endpoint endpoint = new Endpoint();
        endpoint.setPassword(TestKey.encrypt("s3cret-päss"));

        assertEquals("s3cret-päss", service.decryptPassword(endpoint));
    }

    @Test
    void refusesTextThatIsNotCiphertext() throws Exception {
        PasswordDecryptionService service = new PasswordDecryptionService(TestKey.file().toString());
        Endpoint endpoint = new Endpoint();
        endpoint.setPassword("secret");

        assertThrows(EncryptionException.class, () -> service.decryptPassword(endpoint));
    }
}
