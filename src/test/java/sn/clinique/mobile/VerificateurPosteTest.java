/*
 * Checks VerificateurPoste with PosteDeTest's certificates. accepte needs a certificate signed by
 * the pinned authority key, valid at the given date and naming the host in its subjectAltName, in
 * any letter case.
 */
package sn.clinique.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class VerificateurPosteTest {
    private static final Date MAINTENANT = new Date();

    @Test
    public void accepteLeCertificatSigneParLAutoriteQuiNommeLHote() {
        // cleDepuisSpki turns DER key bytes into a key and gives null for bytes that are not one.
        assertNotNull(VerificateurPoste.cleDepuisSpki(PosteDeTest.AUTORITE));
        assertTrue(VerificateurPoste.accepte(PosteDeTest.POSTE, PosteDeTest.AUTORITE, "127.0.0.1", MAINTENANT));
        assertTrue(VerificateurPoste.accepte(PosteDeTest.POSTE, PosteDeTest.AUTORITE, "LocalHost", MAINTENANT));
    }

    @Test
    public void refuseUneAutreCleUneDateHorsValiditeOuUnAutreNom() {
        assertNull(VerificateurPoste.cleDepuisSpki(new byte[] {1, 2, 3}));
        assertFalse(VerificateurPoste.accepte(PosteDeTest.ETRANGER, PosteDeTest.AUTORITE, "127.0.0.1", MAINTENANT));
        assertFalse(VerificateurPoste.accepte(PosteDeTest.POSTE, PosteDeTest.AUTORITE_ETRANGERE, "127.0.0.1", MAINTENANT));
        // One second past notAfter, or before notBefore, is enough for signeParAutorite to refuse.
        Date apres = new Date(PosteDeTest.POSTE.getNotAfter().getTime() + 1000);
        Date avant = new Date(PosteDeTest.POSTE.getNotBefore().getTime() - 1000);
        assertFalse(VerificateurPoste.signeParAutorite(PosteDeTest.POSTE, PosteDeTest.AUTORITE, apres));
        assertFalse(VerificateurPoste.signeParAutorite(PosteDeTest.POSTE, PosteDeTest.AUTORITE, avant));
        assertFalse(VerificateurPoste.accepte(PosteDeTest.POSTE, PosteDeTest.AUTORITE, "10.0.0.1", MAINTENANT));
        // A null host is refused, not matched.
        assertFalse(VerificateurPoste.accepte(PosteDeTest.POSTE, PosteDeTest.AUTORITE, null, MAINTENANT));
        // Signed by the authority, but without subjectAltName: the CN is never read.
        assertFalse(VerificateurPoste.accepte(PosteDeTest.SANS_NOM, PosteDeTest.AUTORITE, "poste", MAINTENANT));
    }
}
