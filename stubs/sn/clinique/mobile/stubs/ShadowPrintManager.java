/*
 * Stand-in for the system print service: under Robolectric (the host here) PrintManager has no
 * service and print() only logs. This one keeps each print job's name.
 */
package sn.clinique.mobile.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** Le nom de chaque travail d'impression remis au service. */
    public static final List<String> travaux = new ArrayList<>();

    @Implementation
    protected PrintJob print(String nom, PrintDocumentAdapter adaptateur, PrintAttributes attributs) {
        travaux.add(nom);
        return null;
    }

    @Resetter
    public static void reset() {
        travaux.clear();
    }
}
