/*
 * Downloads the application package over HTTPS and accepts it only if it has exactly the expected
 * size and SHA-256 digest. Trust comes solely from the station authority key: the trust manager
 * checks during the handshake that the server certificate is signed by that authority, and the
 * hostname verifier checks it again along with the host name. telecharger joins these steps and
 * returns null on success or a short reason word, deleting the destination file on every failure
 * path after the download begins.
 */
package sn.clinique.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;
import java.util.function.Supplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Téléchargeur borné du paquet d'application. Il parle HTTPS en n'acceptant
 * que les certificats signés par l'autorité du poste.
 */
final class TelechargementMiseAJour {
    private static final int DELAI_CONNEXION_MS = 10_000;
    private static final int DELAI_LECTURE_MS   = 30_000;

    private TelechargementMiseAJour() {}

    /**
     * Certificat de serveur accepté uniquement s'il est signé par l'autorité du
     * poste. Le contrat de nom est ensuite contrôlé par {@link #nomEpingle}.
     */
    static X509TrustManager confianceEpinglee(byte[] autoriteSpki, Supplier<Date> horloge) {
        // A single-use trust manager that replaces the default trust store, so certificates from
        // public authorities are not accepted.
        return new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chaine, String type)
                    throws CertificateException {
                throw new CertificateException("Aucun certificat client n'est attendu.");
            }

            @Override public void checkServerTrusted(X509Certificate[] chaine, String type)
                    throws CertificateException {
                // Only the leaf certificate at index 0 is checked against the authority key;
                // intermediates in the chain are ignored. The clock is read on each handshake, not
                // when the manager is built.
                if (chaine == null || chaine.length == 0 ||
                    !VerificateurPoste.signeParAutorite(chaine[0], autoriteSpki, horloge.get())) {
                    throw new CertificateException("Certificat non signé par l'autorité du poste.");
                }
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    /** Vérification du nom via l'autorité du poste, sans utiliser le truststore global. */
    static HostnameVerifier nomEpingle(byte[] autoriteSpki, Supplier<Date> horloge) {
        return (host, session) -> {
            try {
                // Throws SSLPeerUnverifiedException when the peer did not present certificates;
                // that case, like a non-X.509 leaf, gives false.
                Certificate[] chaine = session.getPeerCertificates();
                if (chaine.length > 0 && chaine[0] instanceof X509Certificate) {
                    return VerificateurPoste.accepte((X509Certificate) chaine[0],
                        autoriteSpki, host, horloge.get());
                }
            } catch (SSLPeerUnverifiedException ignore) {
                return false;
            }
            return false;
        };
    }

    /**
     * Vérifie la taille et l'empreinte SHA-256 du fichier; renvoie "ok" ou
     * "fichier_altere".
     */
    static String controler(File apk, long tailleAttendue, String empreinteAttendue)
            throws IOException {
        // The size is compared first, so a wrong-length file is rejected without being hashed.
        if (apk.length() != tailleAttendue) return "fichier_altere";
        try (InputStream entree = new FileInputStream(apk)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bloc = new byte[65_536];
            // Reads until read returns -1, feeding each chunk into the digest.
            for (int lu; (lu = entree.read(bloc)) > 0; ) digest.update(bloc, 0, lu);
            StringBuilder empreinte = new StringBuilder();
            // Each byte becomes two lowercase hex digits, for example 0x0A becomes "0a". The
            // comparison below is case-sensitive, so the expected digest must also be in
            // lowercase.
            for (byte octet : digest.digest()) empreinte.append(String.format(Locale.ROOT, "%02x", octet));
            if (empreinte.toString().equals(empreinteAttendue)) return "ok";
            return "fichier_altere";
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
    }

    /**
     * Télécharge `/application/android.apk` dans la destination, en refusant
     * tout fichier qui dépasse la taille attendue. Renvoie null en cas de
     * succès, sinon un motif d'échec.
     */
    static String telecharger(String baseHttps, File destination, long tailleAttendue,
                              String empreinteAttendue, byte[] autoriteSpki) {
        URI base;
        URL adresse;
        try {
            base = new URI(baseHttps);
            if (!"https".equalsIgnoreCase(base.getScheme()) || base.getHost() == null) {
                return "injoignable";
            }
            String racine = baseHttps.replaceAll("/+$", "");
            adresse = new URL(racine + "/application/android.apk");
        } catch (Exception etrangere) {
            return "injoignable";
        }

        File dossier = destination.getParentFile();
        // Requires twice the expected size to be free. For a 40 MB package that is 80 MB. If there
        // is no parent directory, the check is skipped.
        if (dossier != null && dossier.getUsableSpace() < 2 * tailleAttendue) {
            return "espace_insuffisant";
        }
        HttpsURLConnection connexion = null;
        try {
            SSLContext tls = SSLContext.getInstance("TLS");
            // Both checks use Date::new, so each certificate validity test uses the current time.
            tls.init(null, new TrustManager[] { confianceEpinglee(autoriteSpki, Date::new) },
                new SecureRandom());
            connexion = (HttpsURLConnection) adresse.openConnection();
            connexion.setSSLSocketFactory(tls.getSocketFactory());
            connexion.setHostnameVerifier(nomEpingle(autoriteSpki, Date::new));
            connexion.setConnectTimeout(DELAI_CONNEXION_MS);
            connexion.setReadTimeout(DELAI_LECTURE_MS);
            // Any status other than 200, including redirects, is reported as unreachable.
            if (connexion.getResponseCode() != HttpURLConnection.HTTP_OK) return "injoignable";

            try (InputStream entree = connexion.getInputStream();
                 OutputStream sortie = new FileOutputStream(destination)) {
                byte[] bloc = new byte[65_536];
                long total = 0;
                for (int lu; (lu = entree.read(bloc)) > 0; ) {
                    total += lu;
                    // Stops as soon as the running total passes the expected size, so an oversized
                    // response never fills the disk. A shorter file is caught afterwards by
                    // controler.
                    if (total > tailleAttendue) {
                        destination.delete();
                        return "fichier_altere";
                    }
                    sortie.write(bloc, 0, lu);
                }
            }
            // The streams are closed by this point, so the digest covers everything that was
            // written.
            String verdict = controler(destination, tailleAttendue, empreinteAttendue);
            if (!"ok".equals(verdict)) {
                destination.delete();
                return verdict;
            }
            return null;
        } catch (IOException erreur) {
            destination.delete();
            String message = String.valueOf(erreur.getMessage());
            // String.valueOf turns a null message into "null", which matches neither pattern.
            // Disk-full errors are recognised only by their message text.
            return message.contains("ENOSPC") || message.contains("No space")
                ? "espace_insuffisant" : "injoignable";
        } catch (Exception erreur) {
            destination.delete();
            // Any non-I/O failure, such as a TLS setup error or a ClassCastException, is reported
            // as a generic failure.
            return "echec";
        } finally {
            // Runs on every return path, including early returns inside the try.
            if (connexion != null) connexion.disconnect();
        }
    }
}
