/*
 * Tests TelechargementMiseAJour against a PosteDeTest station. telecharger fetches the package
 * from a base address into a file and returns null on success or a reason. controler checks a
 * file's size and lower-case hex SHA-256.
 */
package sn.clinique.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TelechargementMiseAJourTest {
    private static final byte[] PAQUET = "un paquet d'application".getBytes();

    @Rule public TemporaryFolder dossier = new TemporaryFolder();

    /**
     * Any failure must also leave no file behind, which this helper asserts before returning the
     * reason.
     */
    private String telecharger(String base, long taille, byte[] autorite) throws Exception {
        File apk = new File(dossier.getRoot(), "clinique.apk");
        String motif = TelechargementMiseAJour.telecharger(base, apk, taille, PosteDeTest.sha256(PAQUET), autorite);
        if (motif != null) assertFalse(apk.exists());
        return motif;
    }

    @Test
    public void telechargeLePaquetDuPosteEpingle() throws Exception {
        try (PosteDeTest poste = new PosteDeTest(PAQUET)) {
            File apk = new File(dossier.getRoot(), "clinique.apk");
            // A base address with a trailing slash still reaches the package.
            assertNull(TelechargementMiseAJour.telecharger(poste.adresse() + "/", apk, PAQUET.length,
                    PosteDeTest.sha256(PAQUET), PosteDeTest.AUTORITE));
            assertEquals("un paquet d'application", Files.readString(apk.toPath()));
        }
    }

    @Test
    public void refuseUnAutrePosteUneAutreReponseOuUnPaquetTropGrand() throws Exception {
        try (PosteDeTest poste = new PosteDeTest(PAQUET)) {
            // Plain http, a pin on another key, a 404 and a self-signed server all give
            // "injoignable"; a size one byte short of the body gives "fichier_altere".
            assertEquals("injoignable", telecharger(poste.adresse().replace("https", "http"), PAQUET.length, PosteDeTest.AUTORITE));
            assertEquals("injoignable", telecharger(poste.adresse(), PAQUET.length, PosteDeTest.AUTORITE_ETRANGERE));
            assertEquals("fichier_altere", telecharger(poste.adresse(), PAQUET.length - 1, PosteDeTest.AUTORITE));
            poste.statut = 404;
            assertEquals("injoignable", telecharger(poste.adresse(), PAQUET.length, PosteDeTest.AUTORITE));
        }
        try (PosteDeTest etranger = new PosteDeTest(PAQUET, "etranger.p12")) {
            assertEquals("injoignable", telecharger(etranger.adresse(), PAQUET.length, PosteDeTest.AUTORITE));
        }
    }

    @Test
    public void controleLaTailleEtLEmpreinte() throws Exception {
        File apk = dossier.newFile();
        Files.write(apk.toPath(), PAQUET);
        String empreinte = PosteDeTest.sha256(PAQUET);
        assertEquals("ok", TelechargementMiseAJour.controler(apk, PAQUET.length, empreinte));
        assertEquals("fichier_altere", TelechargementMiseAJour.controler(apk, PAQUET.length + 1, empreinte));
        assertEquals("fichier_altere", TelechargementMiseAJour.controler(apk, PAQUET.length, empreinte.toUpperCase()));
        // controler keeps the file even when the check fails.
        assertTrue(apk.exists());
    }
}
