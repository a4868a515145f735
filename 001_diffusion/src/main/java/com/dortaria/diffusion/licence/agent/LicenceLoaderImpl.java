package com.dortaria.diffusion.licence.agent;

import static com.dortaria.diffusion.logs.i18n.I18nUtils.formatMessage;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.dortaria.diffusion.command.commands.control.client.ReplaceLicenceResponse;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.licence.LicenceQuery;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Loads the licence file that the bootstrap configuration names and verifies its signature
 * against the trusted certificate, the resource {@code public-cert.pem}.
 * <p>
 * A licence file holds properties: {@code expires} (an ISO-8601 instant), {@code topic.limit}
 * (zero or less for no limit), and optionally {@code features} (a comma-separated list of
 * {@link LicenceQuery.ProductFeature}s), {@code usage.type}, {@code usage.*} settings and
 * {@code verifier.class}. Its {@code signature} property is the Base64 SHA-256 signature, by
 * the trusted certificate's key, of the other properties sorted by name, each written as
 * {@code name=value} and a line feed, in UTF-8.
 */
public class LicenceLoaderImpl implements LicenceLoader {

    private static final String TRUSTED_CERTIFICATE = "public-cert.pem";

    private final BootstrapConfig config;

    /**
     * @param config names the licence file
     */
    public LicenceLoaderImpl(BootstrapConfig config) {
        this.config = config;
    }

    /**
     * Reads and verifies the licence file.
     *
     * @return the licence
     * @throws DiffusionLicenceException if the licence file or the trusted certificate is missing,
     *         or the licence is not valid or has expired
     */
    public LicenceQuery getLicence() {
        final Path file = config.getLicenceFile();
        final byte[] licence;
        try {
            licence = Files.readAllBytes(file);
        }
        catch (NoSuchFileException e) {
            throw new DiffusionLicenceException(formatMessage("LICENCE_NOT_FOUND", file).getText());
        }
        catch (IOException e) {
            throw new DiffusionLicenceException(formatMessage("LICENCE_FILE_FAILED", file, e).getText(), e);
        }
        return verify(licence);
    }

    /**
     * Verifies a licence as {@link #getLicence()} does and, if it holds, replaces the licence file
     * with it. The server runs under the licence it started with; the new one applies from the
     * next start.
     *
     * @throws DiffusionLicenceException if the licence is not valid or cannot be stored
     */
    @Override
    public ReplaceLicenceResponse reload(byte[] licence) {
        verify(licence);
        try {
            Files.createDirectories(config.getLicenceFile().getParent());
            Files.write(config.getLicenceFile(), licence);
        }
        catch (IOException e) {
            throw new DiffusionLicenceException(
                formatMessage("LICENCE_FILE_FAILED", config.getLicenceFile(), e).getText(), e);
        }
        return new ReplaceLicenceResponse();
    }

    private static LicenceQuery verify(byte[] licence) {
        final PublicKey key = trustedKey();
        final Map<String, String> properties = new TreeMap<>();
        final String signature;
        try {
            final Properties read = new Properties();
            read.load(new InputStreamReader(new ByteArrayInputStream(licence), UTF_8));
            read.stringPropertyNames().forEach(name -> properties.put(name, read.getProperty(name)));
            signature = properties.remove("signature");
            if (signature == null || !signatureHolds(key, properties, Base64.getDecoder().decode(signature.trim()))) {
                throw new DiffusionLicenceException(formatMessage("LICENCE_NOT_VALID", "bad signature").getText());
            }
        }
        catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new DiffusionLicenceException(formatMessage("LICENCE_NOT_VALID", e).getText(), e);
        }
        final SignedLicence result;
        try {
            result = new SignedLicence(properties);
        }
        catch (RuntimeException e) {
            throw new DiffusionLicenceException(formatMessage("LICENCE_NOT_VALID", e).getText(), e);
        }
        if (!result.getExpires().isAfter(Instant.now())) {
            throw new DiffusionLicenceException(formatMessage("LICENCE_EXPIRED", result.getExpires()).getText());
        }
        return result;
    }

    private static PublicKey trustedKey() {
        try (InputStream in = LicenceLoaderImpl.class.getClassLoader().getResourceAsStream(TRUSTED_CERTIFICATE)) {
            if (in == null) {
                throw new DiffusionLicenceException(formatMessage("LICENCE_NO_TRUSTED_CERTIFICATE").getText());
            }
            return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        }
        catch (IOException | GeneralSecurityException e) {
            throw new DiffusionLicenceException(formatMessage("LICENCE_NO_TRUSTED_CERTIFICATE").getText(), e);
        }
    }

    private static boolean signatureHolds(PublicKey key, Map<String, String> properties, byte[] signature)
        throws GeneralSecurityException {
        final String algorithm = key.getAlgorithm();
        final Signature verifier = Signature.getInstance("SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm));
        verifier.initVerify(key);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            verifier.update((property.getKey() + "=" + property.getValue() + "\n").getBytes(UTF_8));
        }
        return verifier.verify(signature);
    }
}
