/*
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric (the host here)
 * lacks: getInstance() gives one controller whose ServiceWorkerWebSettings keep what is set on them.
 */
package sn.clinique.mobile.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static ServiceWorkerController instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        if (instance == null) instance = new Controleur();
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }

    private static final class Controleur extends ServiceWorkerController {
        private final Reglages reglages = new Reglages();

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return reglages; }
        /**
         * The client is ignored in this stub, unlike Android, where it receives the service
         * workers' requests and may intercept them.
         */
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    }

    private static final class Reglages extends ServiceWorkerWebSettings {
        private int cacheMode = WebSettings.LOAD_DEFAULT;
        private boolean contentAccess = true;
        private boolean fileAccess = true;
        private boolean blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
