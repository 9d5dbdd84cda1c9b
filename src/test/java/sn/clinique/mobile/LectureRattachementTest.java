/*
 * Checks how the station's attachment QR is read. The text is LectureRattachement.PREFIXE followed
 * by URL-safe Base64 of a JSON object, which json fills with fixed cle_poste and autorite values.
 * qr builds that text, and refuse expects lire to throw Etrangere with exactly the given reason.
 */
package sn.clinique.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class LectureRattachementTest {
    private static String qr(String json) {
        return LectureRattachement.PREFIXE
                + Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String json(String adresses, String code, String invitation) {
        return "{\"adresses\":" + adresses + ",\"code\":\"" + code + "\",\"invitation\":\"" + invitation
                + "\",\"cle_poste\":\"cle\",\"autorite\":\"AQID\"}";
    }

    private static void refuse(String brut, String motif) {
        try {
            LectureRattachement.lire(brut);
            fail("accepté : " + brut);
        } catch (LectureRattachement.Etrangere e) {
            assertEquals(motif, e.getMessage());
        }
    }

    @Test
    public void litUnQrDuPosteEtNeRendPasLAutoriteALaPage() throws Exception {
        LectureRattachement lu = LectureRattachement.lire(
                qr(json("[\"https://a:1\",\"https://b:2\"]", "ABC", "inv")));
        assertArrayEquals(new String[] {"https://a:1", "https://b:2"}, lu.adresses);
        // autoriteSpki holds the bytes decoded from the autorite field that json writes, so the
        // app keeps the key even though the page never gets it.
        assertArrayEquals(new byte[] {1, 2, 3}, lu.autoriteSpki);
        String page = lu.versJsonPourLaPage();
        // The page JSON adds statut "lu", escapes each '/' as '\/' and keeps this field order; any
        // change to either breaks this exact comparison.
        assertEquals("{\"statut\":\"lu\",\"adresses\":[\"https:\\/\\/a:1\",\"https:\\/\\/b:2\"],\"code\":\"ABC\","
                + "\"invitation\":\"inv\",\"cle_poste\":\"cle\"}", page);
        assertFalse(page.contains("autorite"));
    }

    @Test
    public void refuseCeQuiNEstPasUnQrDuPoste() {
        String bon = json("[\"https://a\"]", "ABC", "inv");
        refuse(null, "préfixe");
        refuse("autre:" + bon, "préfixe");
        // The invitation "???" puts a '/' in the standard alphabet's text, which URL-safe Base64 refuses.
        String standard = Base64.getEncoder().encodeToString(
                json("[\"https://a\"]", "ABC", "???").getBytes(StandardCharsets.UTF_8));
        assertTrue(standard.contains("/"));
        refuse(LectureRattachement.PREFIXE + standard, "illisible");
        // Each case below is valid Base64 JSON that breaks one rule: an empty address list, one
        // http address among https ones, a lower-case or four-letter code, an empty invitation, or
        // missing fields, which read as "illisible".
        refuse(qr(json("[]", "ABC", "inv")), "aucune adresse");
        refuse(qr(json("[\"https://a\",\"http://b\"]", "ABC", "inv")), "adresse non chiffrée");
        refuse(qr(json("[\"https://a\"]", "abc", "inv")), "code");
        refuse(qr(json("[\"https://a\"]", "ABCD", "inv")), "code");
        refuse(qr(json("[\"https://a\"]", "ABC", "")), "champ vide");
        refuse(qr("{\"adresses\":[\"https://a\"],\"code\":\"ABC\"}"), "illisible");
    }
}
