package sn.clinique.mobile;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.SystemBarStyle;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewAssetLoader;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Guichet de la clinique : interface web embarquée dans l’APK et servie sous une origine https locale,
 * avec un pont vers Android pour l’impression, le rattachement au poste et les mises à jour.
 */
public final class MainActivity extends ComponentActivity {

    /**
     * The host here is the WebViewAssetLoader default domain, and estInterfaceEmbarquee() repeats
     * it as a literal, so both must change together or the bridge will stop recognising its own
     * page.
     */
    private static final String ORIGINE = "https://appassets.androidplatform.net";
    private static final String ENTREE = ORIGINE + "/index.html";

    private WebView guichet;
    private WebViewAssetLoader fichiers;
    private static final String PREFERENCES = "rattachement";
    private static final String CLE_AUTORITE = "autorite_spki";

    private static final int CHOISIR_PHOTO = 40;
    private ActivityResultLauncher<ScanOptions> lecteur;
    private String[] demandeEnAttente;
    private boolean attenteAutorisation;
    private ValueCallback<Uri[]> rappelFichier;
    private Uri photoPreparee;

    /** Autorité lue dans un QR de rattachement, en attente de confirmation par l’utilisateur. */
    private byte[] autoriteEnAttente;
    /** Hôte dont le certificat a été refusé, pour que la page puisse dire pourquoi le poste ne répond plus. */
    private volatile String dernierRefus = "";

    private static final String DOSSIER_MISES_A_JOUR = "mises-a-jour";
    private static final String ACTION_STATUT_INSTALLATION = "sn.clinique.mobile.STATUT_INSTALLATION";
    private static final String EXTRA_JETON = "jeton";
    private static final String CLE_SCAN_DEMANDE = "scan_rattachement_demande";

    private boolean miseAJourEnCours;
    private boolean telechargementEnCours;
    private boolean scanDemande;
    private boolean scanDUneInstancePrecedente;
    private String jetonInstallation;
    /**
     * INVALID_ID means no installer session. Every check compares against it, and
     * abandonnerSession() skips it.
     */
    private int sessionEnCours = PackageInstaller.SessionInfo.INVALID_ID;
    private final Handler principal = new Handler(Looper.getMainLooper());
    private final Runnable verificationRetour = this::verifierRetourDAndroid;
    private int toursDepuisRetour;
    private boolean sessionVueDisparue;
    /**
     * With INTERVALLE_RETOUR_MS at 1500, the tenth check runs about 15 s after
     * relancerVerificationRetour(), so a session that is still open is abandoned then.
     */
    static final int TOURS_AVANT_ABANDON = 10;
    /** Délai entre deux vérifications de la session d’installation. */
    private static final long INTERVALLE_RETOUR_MS = 1500;

    /** Autorité (SPKI) du poste épinglée lors du rattachement ; null tant que la caisse n’est pas rattachée. */
    private byte[] autoriteEpinglee() {
        String encodee = getSharedPreferences(PREFERENCES, MODE_PRIVATE).getString(CLE_AUTORITE, null);
        // The value must stay NO_WRAP Base64 so that it decodes what confirmerRattachement()
        // writes.
        return encodee == null ? null : Base64.decode(encodee, Base64.NO_WRAP);
    }

    /** Vrai si aucune autorité n’est encore épinglée, ou si l’autorité scannée est la même. */
    static boolean doitEpingler(byte[] epinglee, byte[] scannee) {
        // Only an existing pin that differs from the scan returns false. With no pin, any scanned
        // authority is accepted.
        return epinglee == null || java.util.Arrays.equals(epinglee, scannee);
    }

    /**
     * This is the exact negation of doitEpingler(): a scan is refused only when a pin already
     * exists and the scanned bytes differ.
     */
    static boolean refuserLeScan(byte[] epinglee, byte[] scannee) {
        return !doitEpingler(epinglee, scannee);
    }

    /** Le statut n’est accepté que pendant une mise à jour et avec le jeton attendu, comparé en temps constant. */
    static boolean statutAccepte(boolean miseAJourAttendue, String jetonAttendu, String jetonRecu) {
        // With no update in progress, or a missing token on either side, the status is refused
        // before any comparison.
        if (!miseAJourAttendue || jetonAttendu == null || jetonRecu == null) {
            return false;
        }
        return MessageDigest.isEqual(
                jetonAttendu.getBytes(StandardCharsets.UTF_8),
                jetonRecu.getBytes(StandardCharsets.UTF_8));
    }

    /** Suites possibles pour un retour vers l’application pendant l’installation. */
    enum SuiteRetour { RIEN, ATTENDRE, CONCLURE_ANNULEE }

    /**
     * Seuls ces cas concluent. {@code tours} compte à partir de 1 : une session encore présente est
     * tenue pour abandonnée dès {@link #TOURS_AVANT_ABANDON} tours ; une session disparue après avoir
     * été constatée absente conclut aussitôt.
     */
    static SuiteRetour suiteAuRetour(boolean miseAJourEnCours, boolean sessionOuverte, boolean sessionTrouvee, boolean sessionAvaitEteVue, int tours) {
        // Worked example: the session is missing on tour 1 (about 1.5 s), which gives ATTENDRE and
        // sets the flag; it is missing again on tour 2 (about 3 s), which concludes "annulee". A
        // session still present on tour 10 also concludes.
        if (!miseAJourEnCours || !sessionOuverte) {
            return SuiteRetour.RIEN;
        }
        if (!sessionTrouvee) {
            return sessionAvaitEteVue ? SuiteRetour.CONCLURE_ANNULEE : SuiteRetour.ATTENDRE;
        }
        return tours >= TOURS_AVANT_ABANDON ? SuiteRetour.CONCLURE_ANNULEE : SuiteRetour.ATTENDRE;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);

        // An APK left by an earlier process is removed before anything else runs.
        supprimerMisesAJourEnCache();
        EdgeToEdge.enable(this, SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT));
        // Hors débogage : l’interface ne doit pas exposer sa structure à qui raccorde la tablette en USB.
        WebView.setWebContentsDebuggingEnabled(false);

        // Les fichiers du guichet sont servis depuis assets/guichet sous l’origine https locale.
        WebViewAssetLoader.AssetsPathHandler statiques = new WebViewAssetLoader.AssetsPathHandler(this);
        // An empty path means the bare origin, so both "/" and "/index.html" resolve to
        // guichet/index.html.
        fichiers = new WebViewAssetLoader.Builder()
                .addPathHandler("/", chemin -> statiques.handle(
                        "guichet/" + (chemin.isEmpty() ? "index.html" : chemin)))
                .build();

        FrameLayout racine = new FrameLayout(this);
        racine.setBackgroundColor(Color.rgb(243, 245, 239));
        guichet = new WebView(this);
        racine.addView(guichet, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(racine);
        // Le WebView doit laisser place aux barres de système et à l’encoche sur cet écran bord à bord.
        ViewCompat.setOnApplyWindowInsetsListener(racine, (vue, reçues) -> {
            Insets zones = reçues.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
            vue.setPadding(zones.left, zones.top, zones.right, zones.bottom);
            // Consuming the insets stops the WebView from receiving them again, so the padding is
            // applied only once.
            return WindowInsetsCompat.CONSUMED;
        });

        // Un scan lancé par une instance précédente est relu de l’état sauvegardé.
        // The flag is read before the launcher is registered, so a result delivered to this
        // recreated instance can be recognised as belonging to the old one.
        scanDUneInstancePrecedente = instance != null && instance.getBoolean(CLE_SCAN_DEMANDE, false);

        lecteur = registerForActivityResult(new ScanContract(), résultat -> {
            boolean étaitDemandé = scanDemande;
            boolean issuDUneInstancePrecédente = scanDUneInstancePrecedente;
            // Both flags are cleared before any return, so each scan request consumes at most one
            // result.
            scanDemande = false;
            scanDUneInstancePrecedente = false;
            if (!étaitDemandé) {
                // Un résultat destiné à une instance précédente n’est pas exploité : l’utilisateur
                // doit recommencer volontairement le rattachement.
                if (issuDUneInstancePrecédente) {
                    Toast.makeText(this,
                            "Le scan a été interrompu. Touchez de nouveau « Scanner le QR du poste ».",
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            if (résultat.getContents() == null) {
                // Scan annulé, ou permission caméra refusée.
                Intent brut = résultat.getOriginalIntent();
                // Only a raw intent carrying this extra is reported as a camera refusal. Every
                // other empty result is reported as a cancellation.
                boolean camera = brut != null && brut.hasExtra("MISSING_CAMERA_PERMISSION");
                String motif = camera
                        ? "{\"statut\":\"refuse\",\"motif\":\"camera_refusee\"}"
                        : "{\"statut\":\"annule\"}";
                rendreALaPage("__retourRattachementQr", motif);
                return;
            }
            try {
                LectureRattachement lu = LectureRattachement.lire(résultat.getContents());
                // Une caisse déjà rattachée ne change d’autorité que par une remise à zéro volontaire ;
                // le refus passe par la page.
                if (refuserLeScan(autoriteEpinglee(), lu.autoriteSpki)) {
                    // Le QR est lu mais non retenu : aucune confirmation ultérieure ne doit pouvoir l’épingler.
                    autoriteEnAttente = null;
                    rendreALaPage("__retourRattachementQr", "{\"statut\":\"refuse\",\"motif\":\"deja_rattache\"}");
                    return;
                }
                // L’autorité n’est retenue que si la page embarquée est affichée.
                if (pageEmbarquee()) {
                    // When another page is showing, nothing is kept, and rendreALaPage() drops the
                    // reply as well.
                    autoriteEnAttente = lu.autoriteSpki;
                    dernierRefus = "";
                }
                rendreALaPage("__retourRattachementQr", lu.versJsonPourLaPage());
            } catch (LectureRattachement.Etrangere e) {
                autoriteEnAttente = null;
                rendreALaPage("__retourRattachementQr", "{\"statut\":\"refuse\",\"motif\":\"qr_etranger\"}");
            }
        });

        configurerGuichet();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                revenir();
            }
        });

        // restoreState() returns null when nothing was restored. Returning here keeps the restored
        // history instead of reloading the entry page.
        if (instance != null && guichet.restoreState(instance) != null) {
            return;
        }
        guichet.loadUrl(ENTREE);
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void configurerGuichet() {
        WebSettings réglages = guichet.getSettings();
        réglages.setJavaScriptEnabled(true);
        réglages.setDomStorageEnabled(true);
        réglages.setDatabaseEnabled(true);
        réglages.setCacheMode(WebSettings.LOAD_DEFAULT);
        réglages.setAllowFileAccess(false);
        réglages.setAllowContentAccess(true);
        // Aucun contenu HTTP n’est chargé dans une page HTTPS.
        réglages.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        réglages.setMediaPlaybackRequiresUserGesture(true);
        réglages.setSupportZoom(false);
        réglages.setUseWideViewPort(true);
        réglages.setLoadWithOverviewMode(false);
        guichet.setBackgroundColor(Color.rgb(243, 245, 239));
        guichet.addJavascriptInterface(new PontAndroid(), "CliniqueAndroid");

        // Les Service Workers n’ont accès ni aux fichiers ni aux contenus de l’appareil.
        android.webkit.ServiceWorkerController.getInstance()
                .getServiceWorkerWebSettings().setAllowFileAccess(false);
        android.webkit.ServiceWorkerController.getInstance()
                .getServiceWorkerWebSettings().setAllowContentAccess(false);

        guichet.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView vue, WebResourceRequest demande) {
                // The loader only answers for its own origin. For any other URL it returns null,
                // and the WebView loads the request itself.
                return fichiers.shouldInterceptRequest(demande.getUrl());
            }

            @Override
            public void onPageFinished(WebView vue, String url) {
                // window.print() passe par le pont pour utiliser l’impression du système.
                if (estInterfaceEmbarquee(Uri.parse(url))) {
                    vue.evaluateJavascript(
                            "window.print=function(){CliniqueAndroid.imprimer();};", null);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView vue, WebResourceRequest demande) {
                Uri destination = demande.getUrl();
                // Only the embedded origin navigates inside the WebView. Any other address,
                // including other https hosts, is handed to an external app and the WebView stays
                // where it is.
                if (estInterfaceEmbarquee(destination)) {
                    return false;
                }
                ouvrirExterne(destination);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView vue, SslErrorHandler gestionnaire, SslError erreur) {
                // Seul un certificat accepté pour l’autorité épinglée, ou à défaut celle en attente
                // de confirmation, laisse passer la connexion.
                byte[] attendue = autoriteEpinglee();
                if (attendue == null) {
                    attendue = autoriteEnAttente;
                }
                String expectedHost = Uri.parse(erreur.getUrl()).getHost();
                // x509() may return null, and that null is passed to the check as is.
                java.security.cert.X509Certificate bout = x509(erreur.getCertificate());
                if (attendue != null && VerificateurPoste.accepte(
                        bout, attendue, expectedHost, new java.util.Date())) {
                    gestionnaire.proceed();
                    return;
                }
                // L’hôte refusé est retenu pour que la page puisse l’indiquer.
                if (attendue != null && expectedHost != null) {
                    dernierRefus = expectedHost;
                }
                gestionnaire.cancel();
            }
        });
        guichet.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView vue, ValueCallback<Uri[]> rappel, FileChooserParams paramètres) {
                // Un sélecteur précédent non résolu est clos avant d’en ouvrir un autre.
                if (rappelFichier != null) {
                    rappelFichier.onReceiveValue(null);
                }
                rappelFichier = rappel;
                return ouvrirChoixPhoto(paramètres);
            }
        });
        // Les téléchargements sont confiés à une application externe.
        guichet.setDownloadListener((url, agent, disposition, type, octets) ->
                ouvrirExterne(Uri.parse(url)));
    }

    private static boolean estInterfaceEmbarquee(Uri destination) {
        return "https".equalsIgnoreCase(destination.getScheme())
                && "appassets.androidplatform.net".equalsIgnoreCase(destination.getHost());
    }

    private void rendreALaPage(String rappel, String argument) {
        runOnUiThread(() -> {
            // A null URL becomes an empty Uri with no scheme, so nothing is evaluated.
            Uri adresseCourante = Uri.parse(guichet.getUrl() == null ? "" : guichet.getUrl());
            if (!estInterfaceEmbarquee(adresseCourante)) {
                return;
            }
            // The argument is inserted as JavaScript source and must be a complete JSON literal.
            // The window.X&& guard avoids a script error when the page has not defined the
            // callback.
            guichet.evaluateJavascript("window." + rappel + "&&window." + rappel + "(" + argument + ");", null);
        });
    }

    /** Termine le cycle de mise à jour et en rend le résultat à la page. */
    private void finirMiseAJour(String résultat) {
        // State is reset before the page is notified, so a new request from its callback reaches
        // appelMiseAJour() as LANCER. The session id is cleared here, so a caller that must
        // release the session calls abandonnerSession() first.
        miseAJourEnCours = false;
        jetonInstallation = null;
        telechargementEnCours = false;
        sessionEnCours = PackageInstaller.SessionInfo.INVALID_ID;
        principal.removeCallbacks(verificationRetour);
        // L’APK téléchargé est supprimé quelle que soit l’issue.
        supprimerMisesAJourEnCache();
        rendreALaPage("__retourMiseAJour", résultat);
    }

    private void echecMiseAJour(String motif) {
        // The motif goes unescaped inside a JSON string, so it must contain no quote or backslash.
        finirMiseAJour("{\"statut\":\"echec\",\"motif\":\"" + motif + "\"}");
    }

    /** Libère la session d’installation si elle a été créée. */
    private void abandonnerSession() {
        if (sessionEnCours == PackageInstaller.SessionInfo.INVALID_ID) {
            return;
        }
        try {
            getPackageManager().getPackageInstaller().abandonSession(sessionEnCours);
        } catch (RuntimeException ignorée) {
            // Session déjà close, inconnue de cet utilisateur ou refusée par le système.
        }
    }

    /** Remet le décompte à zéro et programme la première vérification de la session. */
    private void relancerVerificationRetour() {
        principal.removeCallbacks(verificationRetour);
        toursDepuisRetour = 0;
        sessionVueDisparue = false;
        // The first check runs 1.5 s later, not immediately.
        principal.postDelayed(verificationRetour, INTERVALLE_RETOUR_MS);
    }

    /** Vérifie périodiquement si la session d’installation existe encore, et conclut à l’annulation
     *  quand elle a disparu ou après trop de tours. */
    private void verifierRetourDAndroid() {
        boolean sessionOuverte = sessionEnCours != PackageInstaller.SessionInfo.INVALID_ID;
        boolean sessionTrouvee = false;
        try {
            // The short-circuit avoids querying INVALID_ID. getSessionInfo() returns null for a
            // session the installer no longer knows.
            sessionTrouvee = sessionOuverte && getPackageManager().getPackageInstaller().getSessionInfo(sessionEnCours) != null;
        } catch (RuntimeException ignorée) {
            // La session est alors tenue pour introuvable.
        }
        // The pre-increment makes the first check pass 1, which matches the counting in
        // suiteAuRetour().
        SuiteRetour suite = suiteAuRetour(miseAJourEnCours, sessionOuverte, sessionTrouvee, sessionVueDisparue, ++toursDepuisRetour);
        switch (suite) {
            case RIEN:
                return;
            case CONCLURE_ANNULEE:
                abandonnerSession();
                echecMiseAJour("annulee");
                return;
            case ATTENDRE:
                break;
        }
        // After one miss, the next miss concludes.
        if (!sessionTrouvee) {
            sessionVueDisparue = true;
        }
        principal.postDelayed(verificationRetour, INTERVALLE_RETOUR_MS);
    }

    private void supprimerMisesAJourEnCache() {
        // listFiles() returns null when the folder does not exist yet. A failed delete is ignored,
        // and the next cleanup retries it.
        File[] téléchargés = new File(getCacheDir(), DOSSIER_MISES_A_JOUR).listFiles();
        if (téléchargés == null) {
            return;
        }
        for (File téléchargé : téléchargés) {
            téléchargé.delete();
        }
    }

    private boolean peutInstaller() {
        // canRequestPackageInstalls() exists only from Android O. Earlier versions have no per-app
        // setting to check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
    }

    private boolean pageEmbarquee() {
        return estInterfaceEmbarquee(Uri.parse(guichet.getUrl() == null ? "" : guichet.getUrl()));
    }

    /** Certificat du système, extrait de sa forme DER quand l’API récente ne l’expose pas directement. */
    private static java.security.cert.X509Certificate x509(android.net.http.SslCertificate certificat) {
        if (certificat == null) {
            return null;
        }
        // getX509Certificate() is available only from API 29. Before that, the DER bytes are read
        // from the saved state, and any parsing failure gives null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return certificat.getX509Certificate();
        }
        Bundle état = android.net.http.SslCertificate.saveState(certificat);
        byte[] der = état.getByteArray("x509-certificate");
        if (der == null) {
            return null;
        }
        try {
            return (java.security.cert.X509Certificate) java.security.cert.CertificateFactory
                    .getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
        } catch (Exception e) {
            return null;
        }
    }

    /** Ouvre l’adresse dans une application externe ; à défaut, l’affiche. */
    private void ouvrirExterne(Uri destination) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, destination));
        } catch (ActivityNotFoundException absente) {
            // With no app to open it, the address is shown so that it can still be copied.
            Toast.makeText(this, destination.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ouvre l’appareil photo ou la galerie pour la photo d’un reçu. Quand la capture n’est pas
     * demandée directement, elle est proposée dans le sélecteur à côté de la galerie.
     */
    private boolean ouvrirChoixPhoto(WebChromeClient.FileChooserParams paramètres) {
        Intent galerie = new Intent(Intent.ACTION_GET_CONTENT);
        galerie.addCategory(Intent.CATEGORY_OPENABLE);
        galerie.setType("image/*");

        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File dossier = new File(getCacheDir(), "photos");
            if (!dossier.exists() && !dossier.mkdirs()) {
                throw new IOException("dossier photo inaccessible");
            }
            // Each pick gets a distinct temporary file in cache/photos.
            File fichier = File.createTempFile("recu-", ".jpg", dossier);
            // The authority must match the FileProvider declared for the app. Otherwise
            // getUriForFile throws IllegalArgumentException, which is caught below.
            photoPreparee = FileProvider.getUriForFile(
                    this, getPackageName() + ".fichiers", fichier);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, photoPreparee);
            // These grants let the camera app write the photo to the prepared URI.
            capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (IOException | IllegalArgumentException indisponible) {
            // When no file can be prepared, only the gallery is offered.
            capture = null;
            photoPreparee = null;
        }

        Intent choix = paramètres.isCaptureEnabled() && capture != null
                ? capture
                : Intent.createChooser(galerie, "Photo du reçu");
        if (!paramètres.isCaptureEnabled() && capture != null) {
            // The camera appears in the chooser next to the gallery.
            choix.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        }
        try {
            startActivityForResult(choix, CHOISIR_PHOTO);
            return true;
        } catch (ActivityNotFoundException impossible) {
            rappelFichier.onReceiveValue(null);
            rappelFichier = null;
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requête, int retour, Intent données) {
        super.onActivityResult(requête, retour, données);
        // An unrelated request, or a callback that has already been answered, is ignored.
        if (requête != CHOISIR_PHOTO || rappelFichier == null) {
            return;
        }
        Uri[] résultat = null;
        if (retour == RESULT_OK) {
            // The gallery returns a URI in the data. A capture written to EXTRA_OUTPUT usually
            // returns none, so the prepared URI is used instead. A cancellation gives null.
            if (données != null && données.getData() != null) {
                résultat = WebChromeClient.FileChooserParams.parseResult(retour, données);
            } else if (photoPreparee != null) {
                résultat = new Uri[]{photoPreparee};
            }
        }
        rappelFichier.onReceiveValue(résultat);
        rappelFichier = null;
        photoPreparee = null;
    }

    private void revenir() {
        // Back goes through the WebView history first and closes the activity only at its root.
        if (guichet.canGoBack()) {
            guichet.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        guichet.onPause();
        // La vérification de l’installation est suspendue en arrière-plan ; onResume() la relance.
        principal.removeCallbacks(verificationRetour);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        guichet.onResume();
        // Retour des réglages d’autorisation : la mise à jour reprend si l’installation est désormais permise.
        if (attenteAutorisation) {
            attenteAutorisation = false;
            String[] demande = demandeEnAttente;
            demandeEnAttente = null;
            if (demande == null || !peutInstaller()) {
                echecMiseAJour("autorisation_refusee");
            } else {
                // demande[2] was written with Long.toString(), so parsing it cannot fail here.
                telechargerPuisInstaller(demande[0], demande[1], Long.parseLong(demande[2]));
            }
        }
        // L’installeur a pu être fermé sans décision : la session est réexaminée au retour.
        if (miseAJourEnCours && sessionEnCours != PackageInstaller.SessionInfo.INVALID_ID) {
            // The counter restarts on each return, so the 10-tour limit counts from the latest
            // return to the app.
            relancerVerificationRetour();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle instance) {
        guichet.saveState(instance);
        // The flag carries over when either source is set, so a result reaching an instance
        // recreated twice is still treated as stale.
        instance.putBoolean(CLE_SCAN_DEMANDE, scanDemande || scanDUneInstancePrecedente);
        super.onSaveInstanceState(instance);
    }

    @Override
    protected void onDestroy() {
        // Le Handler survit à la WebView : sans cette ligne, son rappel poursuivrait la tâche au-delà.
        principal.removeCallbacks(verificationRetour);
        if (rappelFichier != null) {
            rappelFichier.onReceiveValue(null);
        }
        // The interface is removed before destroy(), so no call can reach the bridge during
        // teardown.
        guichet.removeJavascriptInterface("CliniqueAndroid");
        guichet.destroy();
        super.onDestroy();
    }

    /** Pont JavaScript ; ses actions ne s’exécutent que pour la page embarquée. */
    private final class PontAndroid {
        @JavascriptInterface
        public void imprimer() {
            runOnUiThread(() -> {
                if (!pageEmbarquee()) {
                    return;
                }
                PrintManager impression = (PrintManager) getSystemService(PRINT_SERVICE);
                // The timestamp keeps print job names distinct.
                String travail = String.format(
                        Locale.ROOT, "Reçu clinique %d", System.currentTimeMillis());
                impression.print(
                        travail,
                        guichet.createPrintDocumentAdapter(travail),
                        new PrintAttributes.Builder().build());
            });
        }

        /**
         * Ouvre dans le navigateur le guide du poste, servi en http sur le port 8786 du même hôte que
         * l’adresse https saisie.
         */
        @JavascriptInterface
        public void ouvrirGuide(String origineGestionnaire) {
            runOnUiThread(() -> {
                if (!pageEmbarquee()) {
                    return;
                }
                // Null becomes an empty address with no scheme, which leads to the prompt below.
                String source = origineGestionnaire == null ? "" : origineGestionnaire.trim();
                Uri gestionnaire = Uri.parse(source);
                String hôte = gestionnaire.getHost();
                if (!"https".equalsIgnoreCase(gestionnaire.getScheme()) || hôte == null || hôte.isEmpty()) {
                    Toast.makeText(MainActivity.this,
                            "Saisissez d'abord l'adresse https du poste.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Une adresse IPv6 est mise entre crochets avant le port ; Uri.getHost() les garde déjà.
                String autorite = hôte.contains(":") && !hôte.startsWith("[") ? "[" + hôte + "]:8786"
                        : hôte + ":8786";
                Uri guide = new Uri.Builder()
                        .scheme("http")
                        .encodedAuthority(autorite)
                        .build();
                ouvrirExterne(guide);
            });
        }

        /**
         * Lance le scan du QR de rattachement. Aucune autorité n’est stockée ici : elle reste en
         * attente jusqu’à {@link #confirmerRattachement()}.
         */
        @JavascriptInterface
        public void scannerRattachement() {
            runOnUiThread(() -> {
                if (!pageEmbarquee()) {
                    return;
                }
                // Les tablettes sans caméra existent : le scan ne doit pas être la seule voie vers le
                // rattachement.
                if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    rendreALaPage("__retourRattachementQr",
                            "{\"statut\":\"refuse\",\"motif\":\"camera_absente\"}");
                    return;
                }
                ScanOptions options = new ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt("Visez le QR affiché par le poste de la clinique")
                        .setBeepEnabled(false)
                        // Le scanner suit la rotation, comme le reste de l’interface.
                        .setOrientationLocked(false);
                // The flag is set just before launch, so the result callback treats the scan as
                // requested.
                scanDemande = true;
                lecteur.launch(options);
            });
        }

        /** Seul ce geste persiste l’autorité en attente. */
        @JavascriptInterface
        public void confirmerRattachement() {
            runOnUiThread(() -> {
                if (!pageEmbarquee() || autoriteEnAttente == null) {
                    return;
                }
                // Une autorité différente de celle déjà épinglée n’est pas enregistrée.
                if (doitEpingler(autoriteEpinglee(), autoriteEnAttente)) {
                    getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                            .putString(CLE_AUTORITE,
                                    Base64.encodeToString(autoriteEnAttente, Base64.NO_WRAP))
                            .commit();
                } else {
                    // Les décisions TLS prises pour l’autorité refusée sont oubliées.
                    guichet.clearSslPreferences();
                }
                // The pending authority is cleared in both branches, so one scan allows at most
                // one confirmation.
                autoriteEnAttente = null;
            });
        }

        /** Abandonne l’autorité en attente. */
        @JavascriptInterface
        public void abandonnerRattachement() {
            runOnUiThread(() -> {
                if (!pageEmbarquee()) {
                    return;
                }
                autoriteEnAttente = null;
                guichet.clearSslPreferences();
            });
        }

        /** Le geste opposé au rattachement, disponible depuis les réglages des postes. */
        @JavascriptInterface
        public void oublierAutorite() {
            runOnUiThread(() -> {
                // N’importe quelle page venue d’Internet ne doit pas pouvoir couper la caisse du poste.
                if (!pageEmbarquee()) {
                    return;
                }
                autoriteEnAttente = null;
                dernierRefus = "";
                getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit()
                        .remove(CLE_AUTORITE).commit();
                guichet.clearSslPreferences();
            });
        }

        @JavascriptInterface
        public String dernierRefusCertificat() {
            // Bridge methods run on a WebView background thread, which is why the field is
            // volatile and the other actions go through runOnUiThread().
            return dernierRefus;
        }

        /** Version de l’application, en JSON, pour la page. */
        @JavascriptInterface
        public String versionApplication() {
            try {
                android.content.pm.PackageInfo infos = getPackageManager()
                        .getPackageInfo(getPackageName(), 0);
                @SuppressWarnings("deprecation")
                long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? infos.getLongVersionCode() : infos.versionCode;
                return new org.json.JSONObject()
                        .put("versionCode", code)
                        .put("versionName", infos.versionName)
                        .toString();
            } catch (Exception inattendu) {
                // `{}` plutôt qu’une erreur : cet affichage ne doit jamais bloquer le guichet.
                return "{}";
            }
        }

        /** Vrai si l’application peut installer des paquets. */
        @JavascriptInterface
        public boolean installationAutorisee() {
            return peutInstaller();
        }

        /** Une mise à jour n’est possible qu’une fois la caisse rattachée à un poste. */
        @JavascriptInterface
        public boolean miseAJourPossible() {
            return autoriteEpinglee() != null;
        }

        /**
         * Télécharge puis installe une mise à jour. Pendant un cycle en cours, une nouvelle demande est
         * ignorée, ou débloque le cycle par un échec s’il n’a plus rien en cours.
         */
        @JavascriptInterface
        public void installerMiseAJour(String url, String sha256, String octets) {
            runOnUiThread(() -> {
                // Seule la page embarquée peut demander une mise à jour.
                if (!pageEmbarquee()) {
                    return;
                }
                switch (appelMiseAJour(miseAJourEnCours, telechargementEnCours, attenteAutorisation, sessionEnCours != PackageInstaller.SessionInfo.INVALID_ID)) {
                    case IGNORER:
                        return;
                    case DEBLOQUER:
                        echecMiseAJour("echec");
                        return;
                    case LANCER:
                        break;
                }
                long taille;
                try {
                    // octets arrives as text from the page. A non-number ends the cycle with
                    // "echec".
                    taille = Long.parseLong(octets);
                } catch (NumberFormatException invalide) {
                    echecMiseAJour("echec");
                    return;
                }
                // The hash must be exactly 64 lowercase hex characters, so an uppercase hash is
                // refused. The size must be at least 1.
                if (sha256 == null || !sha256.matches("[0-9a-f]{64}") || taille <= 0) {
                    echecMiseAJour("echec");
                    return;
                }
                // Sans autorité, aucun paquet ne peut être contrôlé : inutile de demander le droit
                // d’installer.
                if (autoriteEpinglee() == null) {
                    echecMiseAJour("injoignable");
                    return;
                }
                // The cycle is marked before the permission detour, so onResume() and
                // appelMiseAJour() treat it as ongoing. Every exit goes through finirMiseAJour(),
                // which clears it.
                miseAJourEnCours = true;
                if (!peutInstaller()) {
                    // The request is kept as text so onResume() can resume it once permission is
                    // granted.
                    demandeEnAttente = new String[]{url, sha256, Long.toString(taille)};
                    attenteAutorisation = true;
                    try {
                        // Réglage système des sources inconnues pour cette application.
                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getPackageName())));
                    } catch (ActivityNotFoundException impossible) {
                        attenteAutorisation = false;
                        demandeEnAttente = null;
                        echecMiseAJour("autorisation_refusee");
                    }
                    return;
                }
                telechargerPuisInstaller(url, sha256, taille);
            });
        }
    }

    /** Suites possibles pour une nouvelle demande de mise à jour pendant le cycle courant. */
    enum AppelMiseAJour { LANCER, IGNORER, DEBLOQUER }

    /** Hors cycle, lancer ; pendant un cycle, ignorer si un téléchargement, une autorisation ou une
     *  session est en cours, sinon débloquer. */
    static AppelMiseAJour appelMiseAJour(boolean miseAJourEnCours, boolean telechargementEnCours, boolean attenteAutorisation, boolean sessionEnCours) {
        if (!miseAJourEnCours) {
            return AppelMiseAJour.LANCER;
        }
        return telechargementEnCours || attenteAutorisation || sessionEnCours
                ? AppelMiseAJour.IGNORER : AppelMiseAJour.DEBLOQUER;
    }

    /** Télécharge le paquet puis le remet à l’installeur du système. */
    private void telechargerPuisInstaller(String baseHttps, String sha256, long octetsAttendus) {
        // The pin is read on the UI thread before the download starts. The download uses this copy
        // even if the pin is forgotten meanwhile.
        byte[] autorité = autoriteEpinglee();
        // While this is set, new requests are ignored. It is cleared at success below or by
        // finirMiseAJour() on failure.
        telechargementEnCours = true;
        // Réseau hors du fil d’interface.
        new Thread(() -> {
            File dossier = new File(getCacheDir(), DOSSIER_MISES_A_JOUR);
            dossier.mkdirs();
            // The name is fixed, so each download overwrites the previous file, and
            // supprimerMisesAJourEnCache() removes it.
            File apk = new File(dossier, "clinique.apk");
            // Rend null en cas de succès, sinon le motif d’échec.
            String erreur = TelechargementMiseAJour.telecharger(baseHttps, apk, octetsAttendus, sha256, autorité);
            if (erreur != null) {
                // Failure is handled on the UI thread because it changes activity fields and calls
                // the WebView.
                runOnUiThread(() -> echecMiseAJour(erreur));
                return;
            }
            runOnUiThread(() -> {
                telechargementEnCours = false;
                installer(apk);
            });
        }, "mise-a-jour").start();
    }

    /** Livre l’APK au gestionnaire de paquets ; seul l’utilisateur peut accepter l’installation. */
    private void installer(File apk) {
        try {
            PackageInstaller installeur = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams paramètres = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            paramètres.setAppPackageName(getPackageName());
            // The id is stored immediately so that the catch block can abandon a half-written
            // session.
            sessionEnCours = installeur.createSession(paramètres);
            try (PackageInstaller.Session session = installeur.openSession(sessionEnCours)) {
                try (InputStream entree = new FileInputStream(apk);
                     OutputStream sortie = session.openWrite("clinique.apk", 0, apk.length())) {
                    byte[] tampon = new byte[64 * 1024];
                    int lu;
                    while ((lu = entree.read(tampon)) > 0) {
                        sortie.write(tampon, 0, lu);
                    }
                    // The data is flushed to the session before commit().
                    session.fsync(sortie);
                }
                // Le statut revient par onNewIntent(), avec un jeton aléatoire que seule cette instance connaît.
                byte[] jeton = new byte[16];
                new java.security.SecureRandom().nextBytes(jeton);
                jetonInstallation = Base64.encodeToString(jeton, Base64.NO_WRAP);
                Intent résultat = new Intent(this, MainActivity.class)
                        .setAction(ACTION_STATUT_INSTALLATION)
                        .putExtra(EXTRA_JETON, jetonInstallation);
                // Mutable : le système y ajoute le statut de l’installation.
                int indicateurs = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // With request code 0 and FLAG_UPDATE_CURRENT, a reused PendingIntent carries the
                // latest token. From API 31 a mutability flag is mandatory.
                session.commit(PendingIntent.getActivity(this, 0, résultat, indicateurs).getIntentSender());
            }
            // Polling covers the case where no status ever arrives, such as when the installer is
            // dismissed.
            relancerVerificationRetour();
        } catch (Exception impossible) {
            abandonnerSession();
            echecMiseAJour("echec");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unrelated intents, statuses arriving outside a cycle, and stale tokens are dropped
        // before any extra is read.
        if (!ACTION_STATUT_INSTALLATION.equals(intent.getAction())
                || !statutAccepte(miseAJourEnCours, jetonInstallation, intent.getStringExtra(EXTRA_JETON))) {
            // Statut inattendu ou jeton invalide : ignoré.
            return;
        }
        // A missing status is read as a failure.
        int statut = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The typed getParcelableExtra() is available only from API 33.
            Intent confirmation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation == null) {
                abandonnerSession();
                echecMiseAJour("echec");
                return;
            }
            // Les droits d’accès aux URI éventuellement portés par l’Intent reçu ne sont pas transmis.
            confirmation.setFlags(confirmation.getFlags()
                    & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
            try {
                startActivity(confirmation);
                // La vérification reprendra au retour, dans onResume().
                principal.removeCallbacks(verificationRetour);
            } catch (ActivityNotFoundException impossible) {
                abandonnerSession();
                echecMiseAJour("echec");
            }
            return;
        }
        // Tout ce qui n’est pas un succès garde le verdict du système plutôt qu’un échec générique.
        if (statut == PackageInstaller.STATUS_SUCCESS) {
            finirMiseAJour("{\"statut\":\"installee\"}");
        } else {
            echecMiseAJour(motifInstallation(statut));
        }
    }

    /** Motif d’échec transmis à la page selon le statut de l’installeur ; le reste devient « echec ». */
    static String motifInstallation(int statut) {
        // The reasons sent here are the codes the page receives, so renaming one changes what the
        // page sees.
        switch (statut) {
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                return "signature_differente";
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                return "espace_insuffisant";
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                return "annulee";
            default:
                return "echec";
        }
    }
}
