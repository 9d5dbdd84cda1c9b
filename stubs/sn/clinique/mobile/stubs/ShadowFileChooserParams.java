/*
 * Stand-in for the WebView provider's statics behind FileChooserParams.parseResult, which
 * Robolectric (the host here) lacks: a picked item's URI for RESULT_OK, none otherwise.
 */
package sn.clinique.mobile.stubs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) return null;
        return new Uri[] { data.getData() };
    }
}
