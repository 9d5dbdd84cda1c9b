/*
 * Stand-in for the tablet around MainActivity under Robolectric: plays what the page's script and
 * the devices (camera scanner, gallery, package installer, Back key) would do, and notes what
 * reaches the page, the toasts, the activities started and the print jobs. The start and the tests
 * both drive the app through it.
 */
package sn.clinique.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import sn.clinique.mobile.MainActivity;

public final class Tablette {
    public static final String ENTREE = "https://appassets.androidplatform.net/index.html";
    private static final String ACTION_STATUT = "sn.clinique.mobile.STATUT_INSTALLATION";

    public final ActivityController<MainActivity> controleur;
    public final MainActivity activite;
    public final WebView vue;
    /** Ce qui s'est passé depuis le dernier appel à {@link #suite()}. */
    private final List<String> evenements = new ArrayList<>();
    private int scriptsVus;
    private int toastsVus;
    private int impressionsVues;
    private Intent scan;
    private Intent choixPhoto;
    /** Ce que la page a reçu du dernier sélecteur de fichier ; null tant qu'il n'a pas répondu. */
    public Uri[] fichiersRecus;
    public boolean reponduAuSelecteur;

    /** Lance MainActivity sur une tablette avec caméra. */
    public Tablette() {
        this(true);
    }

    public Tablette(boolean camera) {
        // Une installation neuve : l'installation de paquets n'est pas encore autorisée.
        ShadowPackageManager appareil = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        appareil.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
        appareil.setCanRequestPackageInstalls(false);
        controleur = Robolectric.buildActivity(MainActivity.class).setup();
        activite = controleur.get();
        vue = trouverVue();
        toastsVus = ShadowToast.shownToastCount();
        impressionsVues = ShadowPrintManager.travaux.size();
        chargerPage();
    }

    private WebView trouverVue() {
        android.view.ViewGroup racine = activite.findViewById(android.R.id.content);
        android.view.ViewGroup cadre = (android.view.ViewGroup) racine.getChildAt(0);
        return (WebView) cadre.getChildAt(0);
    }

    private ShadowWebViewGuichet ombre() {
        return Shadow.extract(vue);
    }

    /**
     * Le WebView termine le chargement de l'adresse que onCreate() a demandée ; les chargements
     * suivants rappellent le client d'eux-mêmes.
     */
    private void chargerPage() {
        ombre().performSuccessfulPageLoadClientCallbacks();
        ombre().pushEntryToHistory(vue.getUrl());
        ombre().getWebViewClient().onPageFinished(vue, vue.getUrl());
        noter();
    }

    /** Ce que le WebViewClient sert pour cette adresse, comme le WebView le lui demande. */
    public WebResourceResponse servir(String adresse) {
        return ombre().getWebViewClient().shouldInterceptRequest(vue, demande(adresse));
    }

    /** Le contenu servi pour cette adresse, ou null quand le WebView le chargerait lui-même. */
    public String contenu(String adresse) throws IOException {
        WebResourceResponse reponse = servir(adresse);
        if (reponse == null || reponse.getData() == null) return null;
        ByteArrayOutputStream octets = new ByteArrayOutputStream();
        reponse.getData().transferTo(octets);
        return new String(octets.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Appelle une méthode du pont CliniqueAndroid, comme le script de la page. */
    public Object appeler(String methode, String... arguments) throws Exception {
        Object pont = ombre().getJavascriptInterface("CliniqueAndroid");
        for (Method m : pont.getClass().getMethods()) {
            if (m.getName().equals(methode) && m.isAnnotationPresent(JavascriptInterface.class)
                    && m.getParameterCount() == arguments.length) {
                m.setAccessible(true);
                Object resultat = m.invoke(pont, (Object[]) arguments);
                noter();
                return resultat;
            }
        }
        throw new IllegalArgumentException("Pas de méthode " + methode + "/" + arguments.length);
    }

    /** Réponse du scanner au scan en attente ; texte null : scan annulé. */
    public void qr(String texte) {
        if (scan == null) throw new IllegalStateException("Aucun scan en attente.");
        Intent donnees = null;
        if (texte != null) {
            donnees = new Intent().putExtra("SCAN_RESULT", texte).putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        }
        repondre(scan, texte == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, donnees);
        scan = null;
    }

    /** Le scanner revient sans résultat faute de permission caméra. */
    public void cameraRefusee() {
        repondre(scan, Activity.RESULT_CANCELED, new Intent().putExtra("MISSING_CAMERA_PERMISSION", true));
        scan = null;
    }

    /** Un toucher sur le champ de fichier de la page ; vrai si un sélecteur s'est ouvert. */
    public boolean toucherChampPhoto() {
        reponduAuSelecteur = false;
        fichiersRecus = null;
        boolean ouvert = ombre().getWebChromeClient().onShowFileChooser(vue, valeur -> {
            reponduAuSelecteur = true;
            fichiersRecus = valeur;
        }, new ParametresFichier());
        noter();
        return ouvert;
    }

    /** Le sélecteur ouvert répond : image choisie (null : annulé). */
    public void choisirPhoto(Uri image) {
        repondre(choixPhoto, image == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                image == null ? null : new Intent().setData(image));
        choixPhoto = null;
    }

    private void repondre(Intent demande, int code, Intent donnees) {
        shadowOf(activite).receiveResult(demande, code, donnees);
        noter();
    }

    /** Le certificat que présente le serveur à cette adresse, lu par une poignée de main TLS. */
    public static X509Certificate certificatDu(String adresse) throws Exception {
        URI uri = URI.create(adresse);
        SSLContext tls = SSLContext.getInstance("TLS");
        X509Certificate[] lu = new X509Certificate[1];
        tls.init(null, new TrustManager[] { new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chaine, String type) {}
            @Override public void checkServerTrusted(X509Certificate[] chaine, String type) { lu[0] = chaine[0]; }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        try (SSLSocket prise = (SSLSocket) tls.getSocketFactory()
                .createSocket(uri.getHost(), uri.getPort() == -1 ? 443 : uri.getPort())) {
            prise.startHandshake();
        }
        return lu[0];
    }

    /** Le WebView rencontre ce certificat pour cette adresse ; vrai si MainActivity poursuit. */
    public boolean certificat(X509Certificate certificat, String adresse) {
        SslErrorHandler gestionnaire = new SslErrorHandler();
        ombre().getWebViewClient().onReceivedSslError(vue, gestionnaire,
                new SslError(SslError.SSL_UNTRUSTED, certificat, adresse));
        noter();
        return shadowOf(gestionnaire).wasProceedCalled();
    }

    /** Retour de l'écran des réglages d'installation, avec ou sans l'autorisation. */
    public void reglages(boolean autorise) {
        shadowOf(activite.getPackageManager()).setCanRequestPackageInstalls(autorise);
        controleur.pause().resume();
        noter();
    }

    /** Réponse de l'installeur pour la session en cours, livrée comme le système le fait. */
    public void installeur(String statut) throws Exception {
        installeur(PackageInstaller.class.getField("STATUS_" + statut).getInt(null), null);
    }

    /** Renvoie l'intention de statut de l'application, avec le jeton reçu ou celui donné. */
    public void installeur(int statut, String jeton) {
        PendingIntent enAttente = PendingIntent.getActivity(activite, 0,
                new Intent(activite, MainActivity.class).setAction(ACTION_STATUT),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        if (enAttente == null) throw new IllegalStateException("Aucune installation en attente.");
        Intent statutRecu = new Intent(shadowOf(enAttente).getSavedIntent())
                .putExtra(PackageInstaller.EXTRA_STATUS, statut);
        if (jeton != null) statutRecu.putExtra("jeton", jeton);
        if (statut == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            statutRecu.putExtra(Intent.EXTRA_INTENT,
                    new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        }
        controleur.newIntent(statutRecu);
        noter();
    }

    /** La page navigue vers cette adresse ; vrai si MainActivity la confie à une autre application. */
    public boolean lien(String adresse) {
        boolean dehors = ombre().getWebViewClient().shouldOverrideUrlLoading(vue, demande(adresse));
        if (!dehors) {
            ombre().pushEntryToHistory(adresse);
            vue.loadUrl(adresse);
        }
        noter();
        return dehors;
    }

    /** La touche Retour. */
    public void retour() {
        activite.getOnBackPressedDispatcher().onBackPressed();
        noter();
    }

    /**
     * Fait tourner la boucle principale (en attendant le téléchargement s'il y en a un) et rend ce
     * qui est arrivé depuis l'appel précédent.
     */
    public List<String> suite() throws InterruptedException {
        ShadowLooper boucle = shadowOf(Looper.getMainLooper());
        do {
            while (!boucle.isIdle()) {
                boucle.runOneTask();
                noter();
            }
        } while (attendreTelechargement());
        noter();
        List<String> vus = new ArrayList<>(evenements);
        evenements.clear();
        return vus;
    }

    /** Avance l'horloge, comme le temps qui passe pendant que l'installeur reste ouvert. */
    public List<String> attendre(long millisecondes) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millisecondes));
        return suite();
    }

    private static boolean attendreTelechargement() throws InterruptedException {
        boolean attendu = false;
        for (Thread fil : Thread.getAllStackTraces().keySet()) {
            if ("mise-a-jour".equals(fil.getName()) && fil.isAlive()) {
                fil.join(60_000);
                attendu = true;
            }
        }
        return attendu;
    }

    /** Note ce qui a atteint la page, les toasts, les activités lancées et les impressions. */
    private void noter() {
        List<String> scripts = ombre().scripts;
        for (; scriptsVus < scripts.size(); scriptsVus++) {
            evenements.add("page : " + scripts.get(scriptsVus));
        }
        while (toastsVus < ShadowToast.shownToastCount()) {
            toastsVus++;
            evenements.add("toast : " + ShadowToast.getTextOfLatestToast());
        }
        for (Intent lancee; (lancee = shadowOf(activite).getNextStartedActivity()) != null; ) {
            if ("com.google.zxing.client.android.SCAN".equals(lancee.getAction())) scan = lancee;
            if (Intent.ACTION_CHOOSER.equals(lancee.getAction())
                    || android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(lancee.getAction())) {
                choixPhoto = lancee;
            }
            // Robolectric's session commit sends the status intent at once, without a status: the
            // package was handed to the installer, whose answer comes with `installeur`.
            evenements.add(ACTION_STATUT.equals(lancee.getAction())
                    ? "installeur : session d'installation ouverte" : "activité : " + decrire(lancee));
        }
        List<String> travaux = ShadowPrintManager.travaux;
        for (; impressionsVues < travaux.size(); impressionsVues++) {
            evenements.add("impression : " + travaux.get(impressionsVues));
        }
    }

    public static String decrire(Intent intention) {
        StringBuilder texte = new StringBuilder(String.valueOf(intention.getAction()));
        if (intention.getData() != null) texte.append(' ').append(intention.getData());
        if (intention.getComponent() != null) texte.append(" → ").append(intention.getComponent().getClassName());
        Intent interieure = intention.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (interieure != null) texte.append(" [").append(decrire(interieure)).append(']');
        return texte.toString();
    }

    private static WebResourceRequest demande(String adresse) {
        Uri uri = Uri.parse(adresse);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Le champ de fichier de la page : une image, sans capture directe. */
    private static final class ParametresFichier extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    /** Une ligne de la démarche : ce que la page ou un appareil fait, puis ce qui s'en est suivi. */
    public List<String> executer(String ligne) throws Exception {
        List<String> sortie = new ArrayList<>();
        String[] mots = ligne.trim().split("\\s+");
        String[] reste = Arrays.copyOfRange(mots, 1, mots.length);
        switch (mots[0]) {
            case "qr":
                qr(reste.length == 0 ? null : String.join(" ", reste));
                break;
            case "photo":
                if (toucherChampPhoto()) {
                    sortie.addAll(suite());
                    choisirPhoto(Uri.parse("content://media/external/images/media/1"));
                }
                sortie.add("fichiers reçus par la page : " + Arrays.toString(fichiersRecus));
                break;
            case "certificat":
                sortie.add(certificat(certificatDu(reste[0]), reste[0]) ? "proceed" : "cancel");
                break;
            case "reglages":
                reglages("oui".equals(reste[0]));
                break;
            case "installeur":
                installeur(reste[0]);
                break;
            case "lien":
                sortie.add(lien(reste[0]) ? "ouvert dehors" : "ouvert dans le guichet");
                break;
            case "retour":
                retour();
                sortie.add("adresse : " + vue.getUrl());
                break;
            default:
                sortie.add("→ " + appeler(mots[0], reste));
        }
        sortie.addAll(suite());
        if (activite.isFinishing()) sortie.add("guichet fermé");
        return sortie;
    }
}
