package vc.bjn.catalyst.listenerservice.remote.http.security;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.springframework.stereotype.Component;

/**
 * Reads X.509 certificates and converts them between the forms endpoints need.
 */
@Component
public class CertificateUtilities {

    /**
     * @param certificateBytes the DER encoded certificate
     * @return the SHA-1 fingerprint of the certificate
     */
    public byte[] calculateCertificateFingerprint(byte[] certificateBytes) {
        try {
            // The digest covers the exact bytes given, so PEM text gives a different fingerprint
            // than the same certificate in DER.
            return MessageDigest.getInstance("SHA-1").digest(certificateBytes);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @param certificateBytes the DER (or PEM) encoded certificate
     * @return the certificate
     */
    public X509Certificate readCertificate(byte[] certificateBytes) throws CertificateException {
        // Only the first certificate in the bytes is read.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(certificateBytes));
    }

    /**
     * @return the certificate in PEM form, with lines of 64 characters
     */
    public String convertCertificateToPem(X509Certificate certificate) throws CertificateEncodingException {
        // The MIME encoder puts "\n" only between lines, never after the last one. That is why
        // "\n" is added before the END line.
        Base64.Encoder encoder = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII));
        return "-----BEGIN CERTIFICATE-----\n" + encoder.encodeToString(certificate.getEncoded())
            + "\n-----END CERTIFICATE-----\n";
    }
}
