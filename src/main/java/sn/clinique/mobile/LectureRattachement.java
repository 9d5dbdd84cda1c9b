/*
 * Parses the raw text of a pairing QR code into checked fields, or rejects it with an Etrangere
 * whose message names the first check that failed. Instances are built only through lire, so each
 * holds at least one HTTPS address, a three-letter code, and non-empty invitation, station key and
 * authority key. versJsonPourLaPage re-serialises them for the page but leaves out the authority
 * key.
 */
package sn.clinique.mobile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lecture du QR de rattachement au poste: préfixe suivi d'un JSON encodé en
 * Base64 URL, portant les adresses HTTPS, le code, l'invitation, la clé du
 * poste et la clé publique de l'autorité.
 */
final class LectureRattachement {
    static final String PREFIXE = "clinique-rattachement:v1:";

    final String[] adresses;
    final String code;
    final String invitation;
    final byte[] autoriteSpki;
    final String clePoste;

    private LectureRattachement(String[] adresses, String code, String invitation,
                                byte[] autoriteSpki, String clePoste) {
        this.adresses = adresses;
        this.code = code;
        this.invitation = invitation;
        this.autoriteSpki = autoriteSpki;
        this.clePoste = clePoste;
    }

    static LectureRattachement lire(String brut) throws Etrangere {
        if (brut == null || !brut.startsWith(PREFIXE)) throw new Etrangere("préfixe");
        try {
            // The payload after the prefix uses the URL-safe Base64 alphabet. A malformed payload
            // throws IllegalArgumentException, which the generic handler below reports as
            // "illisible".
            byte[] utf8 = Base64.getUrlDecoder().decode(brut.substring(PREFIXE.length()));
            JSONObject objet = new JSONObject(new String(utf8, StandardCharsets.UTF_8));
            JSONArray listeAdresses = objet.getJSONArray("adresses");
            if (listeAdresses.length() == 0) throw new Etrangere("aucune adresse");
            String[] adresses = new String[listeAdresses.length()];
            for (int i = 0; i < listeAdresses.length(); i++) {
                String adresse = listeAdresses.getString(i);
                // Seules les adresses HTTPS sont acceptées.
                if (!adresse.startsWith("https://")) throw new Etrangere("adresse non chiffrée");
                adresses[i] = adresse;
            }
            String code = objet.getString("code");
            // Exactly three uppercase ASCII letters: "ABC" passes, while "abc" or "ABCD" fail.
            if (!code.matches("[A-Z]{3}")) throw new Etrangere("code");
            String invitation = objet.getString("invitation");
            String clePoste = objet.getString("cle_poste");
            byte[] autorite = Base64.getUrlDecoder().decode(objet.getString("autorite"));
            // A missing key already fails in getString, so this catches keys that are present but
            // empty, including an authority string that decodes to zero bytes.
            if (invitation.isEmpty() || clePoste.isEmpty() || autorite.length == 0)
                throw new Etrangere("champ vide");
            return new LectureRattachement(adresses, code, invitation, autorite, clePoste);
        } catch (Etrangere deja) {
            // Rethrown unchanged so the specific reason is not replaced by "illisible" in the next
            // handler.
            throw deja;
        } catch (Exception illisible) {
            // Any other failure, such as invalid JSON, a missing key or a non-string array entry,
            // collapses into this single reason.
            throw new Etrangere("illisible");
        }
    }

    /** Sérialise le rattachement lu vers la page servie. */
    String versJsonPourLaPage() {
        try {
            return new JSONObject()
                .put("statut", "lu")
                .put("adresses", new JSONArray(adresses))
                .put("code", code)
                .put("invitation", invitation)
                .put("cle_poste", clePoste)
                .toString();
        } catch (Exception jamaisPossible) {
            // If building the JSON throws, the page gets a refusal object rather than a partial
            // result.
            return "{\"statut\":\"refuse\",\"motif\":\"qr_etranger\"}";
        }
    }

    static final class Etrangere extends Exception { Etrangere(String motif) { super(motif); } }
}
