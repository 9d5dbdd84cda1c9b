/*
 * Robolectric's WebView (the host here) keeps only the last script evaluated; this one also keeps
 * each of them, in order, as the page would receive them.
 */
package sn.clinique.mobile.stubs;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewGuichet extends ShadowWebView {
    public final List<String> scripts = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> rappel) {
        scripts.add(script);
        super.evaluateJavascript(script, rappel);
    }
}
