/*
 * Drives MainActivity under Robolectric through Tablette, whose calls stand for the page's script
 * and the device, and compares the lines reported after each step: "page : …" for script run in
 * the page, "activité : …", "toast : …" and "installeur : …". Most tests open the guichet, act
 * through the JavaScript bridge, then drain and check what followed. PosteDeTest supplies the QR
 * texts, the certificates and a real HTTPS station. The last test calls MainActivity's static
 * decision functions directly.
 */
package sn.clinique.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.WindowManager;

import androidx.activity.ComponentDialog;
import androidx.core.graphics.NewerPlatformApisKt;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sn.clinique.mobile.stubs.ShadowPrintManager;
import sn.clinique.mobile.stubs.Tablette;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The bytes served as the update package; installerMiseAJour is given their SHA-256 and their
     * length.
     */
    private static final byte[] PAQUET = "le paquet de la mise à jour".getBytes();

    /**
     * The line expected when the activity hands a status JSON to the page's __retourRattachementQr
     * callback; the && guard makes the script do nothing if the page has not defined it.
     */
    private static String qr(String statut) {
        return "page : window.__retourRattachementQr&&window.__retourRattachementQr(" + statut + ");";
    }

    private static String miseAJour(String statut) {
        return "page : window.__retourMiseAJour&&window.__retourMiseAJour(" + statut + ");";
    }

    /**
     * For example, echec("injoignable") expects statut "echec" with motif "injoignable" sent to
     * __retourMiseAJour.
     */
    private static String echec(String motif) {
        return miseAJour("{\"statut\":\"echec\",\"motif\":\"" + motif + "\"}");
    }

    /** Le guichet ouvert, sa page chargée. */
    private static Tablette guichet(boolean camera) throws Exception {
        // The first suite() drains the lines caused by the page load (the window.print override),
        // so later assertions see only what their own step caused.
        Tablette t = new Tablette(camera);
        t.suite();
        return t;
    }

    /**
     * Requests a scan, drops the lines the request itself causes, gives the camera the text (null
     * stands for a cancelled scan) and returns only what the result caused.
     */
    private static List<String> scanner(Tablette t, String texte) throws Exception {
        t.appeler("scannerRattachement");
        t.suite();
        t.qr(texte);
        return t.suite();
    }

    /**
     * Confirming right after a scan pins that authority; in these tests miseAJourPossible turns
     * true only after this.
     */
    private static void rattacher(Tablette t, byte[] autorite, String adresse) throws Exception {
        scanner(t, PosteDeTest.qr(autorite, adresse));
        t.appeler("confirmerRattachement");
    }

    @Test
    public void ouvreLeGuichetEmbarque() throws Exception {
        Tablette t = new Tablette(true);
        assertEquals(Tablette.ENTREE, t.vue.getUrl());
        // Once loaded, the page's window.print is redirected to the CliniqueAndroid.imprimer
        // bridge.
        assertEquals(List.of("page : window.print=function(){CliniqueAndroid.imprimer();};"), t.suite());
        String page = t.contenu("https://appassets.androidplatform.net/index.html");
        assertTrue(page.contains("Guichet de la clinique"));
        // The bare root gives the same content as index.html, and a host outside appassets gives
        // no response from servir.
        assertEquals(page, t.contenu("https://appassets.androidplatform.net/"));
        assertNull(t.servir("https://example.org/"));
        assertEquals("{\"versionCode\":1,\"versionName\":\"1.0\"}", t.appeler("versionApplication"));
    }

    @Test
    public void imprimeLeRecuSeulementDepuisLaPageEmbarquee() throws Exception {
        Tablette t = guichet(true);
        // From the embedded page one job named "Reçu clinique" plus digits is queued; after the
        // view moves to another site the same call adds nothing.
        t.appeler("imprimer");
        assertEquals(1, ShadowPrintManager.travaux.size());
        assertTrue(ShadowPrintManager.travaux.get(0).matches("Reçu clinique \\d+"));
        t.vue.loadUrl("https://example.org/");
        t.appeler("imprimer");
        assertEquals(1, ShadowPrintManager.travaux.size());
    }

    @Test
    public void ouvreLeGuideDuPosteEnHttpSurLePort8786() throws Exception {
        Tablette t = guichet(true);
        t.appeler("ouvrirGuide", " https://poste.clinique:8443/accueil ");
        t.appeler("ouvrirGuide", "https://[fe80::1]:8443");
        t.appeler("ouvrirGuide", "http://poste.clinique");
        assertEquals(List.of("activité : android.intent.action.VIEW http://poste.clinique:8786",
                "activité : android.intent.action.VIEW http://[fe80::1]:8786",
                "toast : Saisissez d'abord l'adresse https du poste."), t.suite());
    }

    @Test
    public void litLeQrDuPosteSansRendreLAutorite() throws Exception {
        // Without a camera the refusal "camera_absente" comes back as the second line of the
        // request.
        assertEquals(List.of(qr("{\"statut\":\"refuse\",\"motif\":\"camera_absente\"}")),
                guichet(false).executer("scannerRattachement").subList(1, 2));
        Tablette t = guichet(true);
        List<String> lu = scanner(t, PosteDeTest.qr(PosteDeTest.AUTORITE, "https://127.0.0.1:1"));
        // A good QR gives statut "lu" with the page JSON, and the authority key does not appear in
        // it.
        assertTrue(lu.get(0).startsWith(qr("{\"statut\":\"lu\"").replace(");", "")));
        assertFalse(lu.get(0).contains("autorite"));
        // Any other text gives "qr_etranger" and a cancelled scan gives "annule"; a camera
        // permission denied after the request gives "camera_refusee".
        assertEquals(List.of(qr("{\"statut\":\"refuse\",\"motif\":\"qr_etranger\"}")), scanner(t, "bonjour"));
        assertEquals(List.of(qr("{\"statut\":\"annule\"}")), scanner(t, null));
        t.appeler("scannerRattachement");
        t.suite();
        t.cameraRefusee();
        assertEquals(List.of(qr("{\"statut\":\"refuse\",\"motif\":\"camera_refusee\"}")), t.suite());
    }

    @Test
    public void unScanDUneInstancePrecedenteNeFaitQuAvertir() throws Exception {
        Tablette t = guichet(true);
        t.appeler("scannerRattachement");
        // The scan started by the first activity delivers its result to the recreated one, which
        // must answer only with this toast.
        Intent scan = shadowOf(t.activite).getNextStartedActivityForResult().intent;
        MainActivity recreee = t.controleur.recreate().get();
        shadowOf(recreee).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", PosteDeTest.qr(PosteDeTest.AUTORITE, "https://a")));
        assertEquals("Le scan a été interrompu. Touchez de nouveau « Scanner le QR du poste ».",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmeAbandonneEtOublieLeRattachement() throws Exception {
        Tablette t = guichet(true);
        scanner(t, PosteDeTest.qr(PosteDeTest.AUTORITE, "https://a"));
        // Abandoning discards the QR that was read, so the confirmation after it pins nothing and
        // miseAJourPossible stays false.
        t.appeler("abandonnerRattachement");
        t.appeler("confirmerRattachement");
        assertEquals(false, t.appeler("miseAJourPossible"));
        rattacher(t, PosteDeTest.AUTORITE, "https://a");
        assertEquals(true, t.appeler("miseAJourPossible"));
        // A pinned station changes only after it is forgotten.
        assertEquals(List.of(qr("{\"statut\":\"refuse\",\"motif\":\"deja_rattache\"}")),
                scanner(t, PosteDeTest.qr(PosteDeTest.AUTORITE_ETRANGERE, "https://b")));
        // Forgetting the authority removes the pin, so updates become impossible again.
        t.appeler("oublierAutorite");
        assertEquals(false, t.appeler("miseAJourPossible"));
    }

    @Test
    public void nePoursuitQueLesCertificatsDuPoste() throws Exception {
        Tablette t = guichet(true);
        String adresse = "https://127.0.0.1:8443/";
        // The station's certificate is refused before any scan and accepted for the scanned
        // address once the QR is read, even before confirmation.
        assertFalse(t.certificat(PosteDeTest.POSTE, adresse));
        scanner(t, PosteDeTest.qr(PosteDeTest.AUTORITE, adresse));
        assertTrue(t.certificat(PosteDeTest.POSTE, adresse));
        t.appeler("confirmerRattachement");
        assertTrue(t.certificat(PosteDeTest.POSTE, "https://localhost/"));
        assertFalse(t.certificat(PosteDeTest.POSTE, "https://10.1.2.3/"));
        assertFalse(t.certificat(PosteDeTest.ETRANGER, adresse));
        assertEquals("127.0.0.1", t.appeler("dernierRefusCertificat"));
    }

    @Test
    public void installeLaMiseAJourDuPoste() throws Exception {
        try (PosteDeTest poste = new PosteDeTest(PAQUET)) {
            // The digest is the lower-case hex SHA-256 of PAQUET and the size its byte count, both
            // passed as strings, as the page passes them.
            String sha = PosteDeTest.sha256(PAQUET), octets = String.valueOf(PAQUET.length);
            Tablette t = guichet(true);
            t.appeler("installerMiseAJour", poste.adresse(), sha, octets);
            // Before any station is pinned, the update ends as "injoignable".
            assertEquals(List.of(echec("injoignable")), t.suite());
            rattacher(t, PosteDeTest.AUTORITE, poste.adresse());
            assertEquals(false, t.appeler("installationAutorisee"));
            t.appeler("installerMiseAJour", poste.adresse(), sha, octets);
            // Without install permission, the app opens the unknown-sources settings screen for
            // its own package and does not download yet.
            assertEquals(List.of("activité : android.settings.MANAGE_UNKNOWN_APP_SOURCES package:sn.clinique.mobile"),
                    t.suite());
            // Permission is granted and the device turns during the download; the installer
            // session must still open after the configuration change.
            t.reglages(true);
            // The tablet turns while the package downloads.
            RuntimeEnvironment.setQualifiers("+land");
            t.controleur.configurationChange();
            assertEquals(List.of("installeur : session d'installation ouverte"), t.suite());
            // A success carrying a token that is not the current session's is ignored; only the
            // matching answer reports "installee".
            t.installeur(PackageInstaller.STATUS_SUCCESS, "jeton périmé");
            assertEquals(List.of(), t.suite());
            t.installeur("SUCCESS");
            assertEquals(List.of(miseAJour("{\"statut\":\"installee\"}")), t.suite());
        }
    }

    @Test
    public void rendLesEchecsDeLaMiseAJour() throws Exception {
        try (PosteDeTest poste = new PosteDeTest(PAQUET)) {
            String sha = PosteDeTest.sha256(PAQUET), octets = String.valueOf(PAQUET.length);
            Tablette t = guichet(true);
            rattacher(t, PosteDeTest.AUTORITE, poste.adresse());
            t.appeler("installerMiseAJour", poste.adresse(), sha, octets);
            // Refusing the permission on the settings screen ends with "autorisation_refusee".
            t.reglages(false);
            assertEquals(List.of("activité : android.settings.MANAGE_UNKNOWN_APP_SOURCES package:sn.clinique.mobile",
                    echec("autorisation_refusee")), t.suite());
            shadowOf(t.activite.getPackageManager()).setCanRequestPackageInstalls(true);
            // Once install requests are allowed, each bad argument ends in "echec" without
            // reaching the station: an upper-case digest, a size that is not a number, and a size
            // of zero.
            t.appeler("installerMiseAJour", poste.adresse(), sha.toUpperCase(), octets);
            t.appeler("installerMiseAJour", poste.adresse(), sha, "beaucoup");
            t.appeler("installerMiseAJour", poste.adresse(), sha, "0");
            assertEquals(List.of(echec("echec"), echec("echec"), echec("echec")), t.suite());
            // Bytes that do not match the announced digest give "fichier_altere".
            poste.corps = "LE PAQUET DE LA MISE À JOUR".getBytes();
            t.appeler("installerMiseAJour", poste.adresse(), sha, octets);
            assertEquals(List.of(echec("fichier_altere")), t.suite());
            poste.corps = PAQUET;
            t.appeler("installerMiseAJour", poste.adresse(), sha, octets);
            t.suite();
            // The installer's conflict status becomes "signature_differente" for the page.
            t.installeur("FAILURE_CONFLICT");
            assertEquals(List.of(echec("signature_differente")), t.suite());
            // An installer dismissed without an answer is concluded by polling.
            t.appeler("installerMiseAJour", poste.adresse(), sha, octets);
            t.suite();
            // After 16 000 of Tablette's time units with no installer answer, the update concludes
            // as "annulee".
            assertEquals(List.of(echec("annulee")), t.attendre(16_000));
        }
    }

    @Test
    public void rendALaPageLaPhotoChoisieOuPrise() throws Exception {
        Tablette t = guichet(true);
        Uri image = Uri.parse("content://media/external/images/media/7");
        // Touching the photo field opens a chooser, and a picked image comes back as the page's
        // only file.
        assertTrue(t.toucherChampPhoto());
        t.choisirPhoto(image);
        assertArrayEquals(new Uri[] {image}, t.fichiersRecus);

        t.toucherChampPhoto();
        // The chooser offers a camera capture whose output URI is under the app's "fichiers"
        // authority and is named "recu-…"; RESULT_OK with no data gives that photo to the page.
        Intent choix = shadowOf(t.activite).getNextStartedActivityForResult().intent;
        Intent capture = ((Intent[]) choix.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class))[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertTrue(photo.toString().startsWith("content://sn.clinique.mobile.fichiers/photos/recu-"));
        shadowOf(t.activite).receiveResult(choix, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {photo}, t.fichiersRecus);

        t.toucherChampPhoto();
        // Cancelling still answers the page's file callback, with null, since the WebView waits
        // for one answer per chooser.
        t.choisirPhoto(null);
        assertTrue(t.reponduAuSelecteur);
        assertNull(t.fichiersRecus);
    }

    @Test
    public void ouvreLesAutresAdressesDehors() throws Exception {
        Tablette t = guichet(true);
        // A link outside the embedded host is not loaded in the view (lien is true) and goes to an
        // outside VIEW activity, and so do downloads.
        assertTrue(t.lien("https://example.org/"));
        shadowOf(t.vue).getDownloadListener().onDownloadStart("https://example.org/a.pdf", "", "", "application/pdf", 1);
        assertEquals(List.of("activité : android.intent.action.VIEW https://example.org/",
                "activité : android.intent.action.VIEW https://example.org/a.pdf"), t.suite());
        // With activity checks on and no app to take the link, the address is shown in a toast and
        // the view stays at ENTREE.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        t.lien("https://example.org/b");
        assertEquals(List.of("toast : https://example.org/b"), t.suite());
        assertEquals(Tablette.ENTREE, t.vue.getUrl());
    }

    @Test
    public void retourParcourtLHistoriquePuisFerme() throws Exception {
        Tablette t = guichet(true);
        // An embedded page loads in the view itself. Back first returns through the view's
        // history, then finishes the activity.
        assertFalse(t.lien("https://appassets.androidplatform.net/aide.html"));
        t.retour();
        assertEquals(Tablette.ENTREE, t.vue.getUrl());
        assertFalse(t.activite.isFinishing());
        t.retour();
        assertTrue(t.activite.isFinishing());
    }

    @Test
    public void lesAidesKotlinConstruisentLeursObjets() throws Exception {
        // Calls each helper in NewerPlatformApisKt and checks the object it builds or the field it
        // sets.
        Tablette t = guichet(true);
        Intent travail = new Intent("travail");
        JobWorkItem element = NewerPlatformApisKt.newJobWorkItem(travail);
        assertEquals("travail", element.getIntent().getAction());
        assertEquals("raccourci", NewerPlatformApisKt
                .newShortcutInfoBuilder(t.activite, "raccourci").setShortLabel("R").build().getId());
        assertNotNull(NewerPlatformApisKt.newApplicationMediaCapabilitiesBuilder().build());
        ComponentDialog dialogue = new ComponentDialog(t.activite);
        assertEquals(dialogue.getOnBackInvokedDispatcher(),
                NewerPlatformApisKt.getOnBackInvokedDispatcher(dialogue));
        WindowManager.LayoutParams parametres = new WindowManager.LayoutParams();
        NewerPlatformApisKt.setLayoutInDisplayCutoutMode(parametres,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, parametres.layoutInDisplayCutoutMode);
        NewerPlatformApisKt.noOp();
    }

    @Test
    public void reglesDuRattachementEtDeLaMiseAJour() {
        byte[] a = {1}, b = {2};
        // doitEpingler is true with no pin yet, and true when the scanned key equals the pin by
        // content (a distinct array holding 1). refuserLeScan is true for a pin {1} against a scan
        // {2}.
        assertTrue(MainActivity.doitEpingler(null, a));
        assertTrue(MainActivity.doitEpingler(a, new byte[] {1}));
        assertTrue(MainActivity.refuserLeScan(a, b));

        // statutAccepte needs the first flag set and two equal tokens; a pair of nulls is refused.
        assertTrue(MainActivity.statutAccepte(true, "j", "j"));
        assertFalse(MainActivity.statutAccepte(false, "j", "j"));
        assertFalse(MainActivity.statutAccepte(true, "j", "k"));
        assertFalse(MainActivity.statutAccepte(true, null, null));

        // With the first flag false, or the second false, nothing is done. With both true, the
        // third flag keeps waiting at count 9 and concludes as cancelled at 10.
        assertEquals(MainActivity.SuiteRetour.RIEN, MainActivity.suiteAuRetour(false, true, true, false, 1));
        assertEquals(MainActivity.SuiteRetour.RIEN, MainActivity.suiteAuRetour(true, false, false, false, 1));
        assertEquals(MainActivity.SuiteRetour.ATTENDRE, MainActivity.suiteAuRetour(true, true, false, false, 1));
        assertEquals(MainActivity.SuiteRetour.CONCLURE_ANNULEE, MainActivity.suiteAuRetour(true, true, false, true, 2));
        assertEquals(MainActivity.SuiteRetour.ATTENDRE, MainActivity.suiteAuRetour(true, true, true, false, 9));
        assertEquals(MainActivity.SuiteRetour.CONCLURE_ANNULEE, MainActivity.suiteAuRetour(true, true, true, false, 10));

        assertEquals(MainActivity.AppelMiseAJour.LANCER, MainActivity.appelMiseAJour(false, true, true, true));
        assertEquals(MainActivity.AppelMiseAJour.IGNORER, MainActivity.appelMiseAJour(true, false, true, false));
        assertEquals(MainActivity.AppelMiseAJour.DEBLOQUER, MainActivity.appelMiseAJour(true, false, false, false));

        // STATUS_FAILURE_INVALID, which has no reason of its own, falls to the generic "echec".
        assertEquals("signature_differente", MainActivity.motifInstallation(PackageInstaller.STATUS_FAILURE_CONFLICT));
        assertEquals("espace_insuffisant", MainActivity.motifInstallation(PackageInstaller.STATUS_FAILURE_STORAGE));
        assertEquals("annulee", MainActivity.motifInstallation(PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("echec", MainActivity.motifInstallation(PackageInstaller.STATUS_FAILURE_INVALID));
    }
}
