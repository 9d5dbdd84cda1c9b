/*
 * Builds, once per test JVM, the keys and certificates for the station tests by running openssl in
 * a temporary folder, and keeps the resulting certificates and public keys in static fields. Each
 * instance is an HTTPS server on a free port of 127.0.0.1. Tests take QR texts from qr, digests
 * from sha256 and the base address from adresse. Between requests they change statut or corps to
 * make the station fail or serve other bytes, and close stops the server.
 */
package sn.clinique.mobile;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A station for the tests: certificates made once with openssl (an EC authority, a server
 * certificate it signs for 127.0.0.1 and localhost, one without names, and a self-signed stranger),
 * and an HTTPS server on 127.0.0.1 serving {@code /application/android.apk}.
 */
final class PosteDeTest implements AutoCloseable {
    static final File DOSSIER;
    static final X509Certificate POSTE, SANS_NOM, ETRANGER;
    /**
     * The keys are getEncoded() of X.509 public keys, that is their DER SubjectPublicKeyInfo, the
     * form the QR carries in its autorite field.
     */
    static final byte[] AUTORITE, AUTORITE_ETRANGERE;

    static {
        try {
            DOSSIER = Files.createTempDirectory("poste").toFile();
            DOSSIER.deleteOnExit();
            // Every key is EC P-256 with no passphrase (-nodes), and every certificate lasts two
            // days, so none expires during a run.
            String cle = "-newkey ec -pkeyopt ec_paramgen_curve:prime256v1 -nodes";
            // One command signs the same poste.csr twice, with the SAN file into poste.crt and
            // without it into sansnom.crt, so both share one key. -CAcreateserial writes the
            // serial file the first time.
            String signe = "x509 -req -in poste.csr -CA autorite.crt -CAkey autorite.key -CAcreateserial -days 2";
            openssl("req -x509 " + cle + " -days 2 -subj /CN=autorite -keyout autorite.key -out autorite.crt");
            openssl("req " + cle + " -subj /CN=poste -keyout poste.key -out poste.csr");
            Files.writeString(new File(DOSSIER, "san.ext").toPath(), "subjectAltName=IP:127.0.0.1,DNS:localhost\n");
            openssl(signe + " -extfile san.ext -out poste.crt");
            openssl(signe + " -out sansnom.crt");
            // The stranger is self-signed but names the same hosts as poste.crt, so only its
            // signer differs.
            openssl("req -x509 " + cle + " -days 2 -subj /CN=etranger -addext subjectAltName=IP:127.0.0.1,DNS:localhost"
                    + " -keyout etranger.key -out etranger.crt");
            // Both PKCS#12 stores use the password "poste", which the constructor uses to load the
            // store and for the key manager.
            openssl("pkcs12 -export -in poste.crt -inkey poste.key -passout pass:poste -out poste.p12");
            openssl("pkcs12 -export -in etranger.crt -inkey etranger.key -passout pass:poste -out etranger.p12");
            POSTE = certificat("poste.crt");
            SANS_NOM = certificat("sansnom.crt");
            ETRANGER = certificat("etranger.crt");
            AUTORITE = certificat("autorite.crt").getPublicKey().getEncoded();
            AUTORITE_ETRANGERE = ETRANGER.getPublicKey().getEncoded();
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void openssl(String arguments) throws Exception {
        // Arguments are split on single spaces, so none may contain one. stderr is merged and the
        // whole output read before waitFor, so the process cannot stall on a full pipe. A nonzero
        // exit puts that output in the exception.
        Process p = new ProcessBuilder(("openssl " + arguments).split(" "))
                .directory(DOSSIER).redirectErrorStream(true).start();
        String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("openssl " + arguments + "\n" + sortie);
    }

    static X509Certificate certificat(String nom) throws Exception {
        try (InputStream in = new FileInputStream(new File(DOSSIER, nom))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** Le texte du QR de rattachement pour cette autorité et ces adresses. */
    static String qr(byte[] autorite, String adresse) {
        // Only the authority and the one address vary; code ABC and invitation inv meet the
        // reading rules. Key and JSON both use URL-safe Base64 with padding.
        String json = "{\"adresses\":[\"" + adresse + "\"],\"code\":\"ABC\",\"invitation\":\"inv\","
                + "\"cle_poste\":\"cle\",\"autorite\":\"" + Base64.getUrlEncoder().encodeToString(autorite) + "\"}";
        return LectureRattachement.PREFIXE
                + Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256(byte[] octets) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(octets)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    final HttpsServer serveur;
    /**
     * volatile because the handler reads these on the server's thread while the test sets them.
     */
    volatile int statut = 200;
    volatile byte[] corps;

    /** Un poste qui sert ce paquet avec le certificat signé par l'autorité. */
    PosteDeTest(byte[] corps) throws Exception {
        this(corps, "poste.p12");
    }

    PosteDeTest(byte[] corps, String magasin) throws Exception {
        this.corps = corps;
        KeyStore cles = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DOSSIER, magasin))) {
            cles.load(in, "poste".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(cles, "poste".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // No trust managers are given, since the server only presents its certificate and checking
        // it is left to the client under test.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 makes the system pick a free port, which adresse reads back.
        serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(tls));
        serveur.createContext("/application/android.apk", echange -> {
            // corps is read once, so the length sent and the bytes written agree even if a test
            // swaps it meanwhile.
            byte[] envoye = this.corps;
            // With 200 the exact length is declared; any other status sends -1, meaning no body.
            echange.sendResponseHeaders(statut, statut == 200 ? envoye.length : -1);
            if (statut == 200) echange.getResponseBody().write(envoye);
            echange.close();
        });
        serveur.start();
    }

    String adresse() {
        return "https://127.0.0.1:" + serveur.getAddress().getPort();
    }

    @Override
    public void close() {
        serveur.stop(0);
    }
}
