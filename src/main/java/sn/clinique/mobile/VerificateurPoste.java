/*
 * Checks a server certificate against a station authority given as raw SPKI bytes. The key is
 * decoded on each call by trying RSA and then EC. A certificate is accepted only if the authority
 * key verifies its signature, the given date is within its validity period, and one of its DNS or
 * IP alternative names equals the expected host, ignoring case.
 */
package sn.clinique.mobile;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Vérifie qu'un certificat TLS est signé par l'autorité du poste, encore
 * valide, et qu'il porte le nom d'hôte attendu.
 */
final class VerificateurPoste {
    private VerificateurPoste() {}

    /** Décode la clé publique SPKI de l'autorité (RSA, puis EC). */
    static PublicKey cleDepuisSpki(byte[] spki) {
        if (spki == null) return null;

        // Returns the first algorithm whose KeyFactory accepts the bytes. If neither RSA nor EC
        // parses them, the result is null, and signeParAutorite then refuses.
        for (String algorithme : new String[] { "RSA", "EC" }) {
            try {
                return KeyFactory.getInstance(algorithme)
                    .generatePublic(new X509EncodedKeySpec(spki));
            } catch (Exception ignore) {
                // Algorithme suivant.
            }
        }
        return null;
    }

    static boolean signeParAutorite(X509Certificate certificat, byte[] autoriteSpki, Date maintenant) {
        PublicKey autorite = cleDepuisSpki(autoriteSpki);
        if (certificat == null || autorite == null) return false;
        try {
            // Signature is checked before dates. Either failure throws, and both become false
            // below.
            certificat.verify(autorite);
            certificat.checkValidity(maintenant);
            return true;
        } catch (Exception certificatEtranger) {
            return false;
        }
    }

    static boolean accepte(X509Certificate certificat, byte[] autoriteSpki,
                           String hoteAttendu, Date maintenant) {
        // Evaluated in order and stops at the first false, so the name is looked up only on a
        // certificate the authority has signed.
        return hoteAttendu != null
            && signeParAutorite(certificat, autoriteSpki, maintenant)
            && porteLeNom(certificat, hoteAttendu);
    }

    private static boolean porteLeNom(X509Certificate certificat, String hoteAttendu) {
        String attendu = hoteAttendu.toLowerCase(Locale.ROOT);
        try {
            Collection<List<?>> nomsAlternatifs = certificat.getSubjectAlternativeNames();
            // With no subject alternative names the certificate is refused; the subject common
            // name is never consulted.
            if (nomsAlternatifs == null) return false;
            for (List<?> nom : nomsAlternatifs) {
                Object type = nom.get(0);
                Object valeur = nom.get(1);
                // 2 = DNS ; 7 = IP selon la grammaire X.509.
                if ((Integer.valueOf(2).equals(type) || Integer.valueOf(7).equals(type))
                        && valeur instanceof String
                        && ((String) valeur).toLowerCase(Locale.ROOT).equals(attendu)) {
                    // Matching is exact string equality, so a wildcard entry such as "*.poste"
                    // does not match "a.poste".
                    return true;
                }
            }
        } catch (Exception invalide) {
            return false;
        }
        return false;
    }
}
