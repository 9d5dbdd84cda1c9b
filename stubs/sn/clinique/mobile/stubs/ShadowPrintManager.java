/*
 * Stand-in for the system print service: under Robolectric (the host here) PrintManager has no
 * service and print() only logs. This one keeps each print job (its name, adapter and attributes).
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
    /** Un travail d'impression remis au service. */
    public static final class Travail {
        public final String nom;
        public final PrintDocumentAdapter adaptateur;
        public final PrintAttributes attributs;

        Travail(String nom, PrintDocumentAdapter adaptateur, PrintAttributes attributs) {
            this.nom = nom;
            this.adaptateur = adaptateur;
            this.attributs = attributs;
        }
    }

    public static final List<Travail> travaux = new ArrayList<>();

    @Implementation
    protected PrintJob print(String nom, PrintDocumentAdapter adaptateur, PrintAttributes attributs) {
        travaux.add(new Travail(nom, adaptateur, attributs));
        return null;
    }

    @Resetter
    public static void reset() {
        travaux.clear();
    }
}
