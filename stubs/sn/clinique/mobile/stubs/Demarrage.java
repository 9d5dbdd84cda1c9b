/*
 * The start: runs MainActivity under Robolectric (the host here), prints the address the guichet
 * opened, then reads lines from standard input, each doing what the page's script or a device would
 * do (see README), and prints what followed.
 */
package sn.clinique.mobile.stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Demarrage {
    public static void main(String[] arguments) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result resultat = JUnitCore.runClasses(Demarrage.class);
        resultat.getFailures().forEach(echec -> System.err.println(echec.getTrace()));
        System.exit(resultat.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void demarrer() throws Exception {
        Tablette tablette = new Tablette();
        System.out.println("guichet ouvert : " + tablette.vue.getUrl());
        tablette.suite().forEach(System.out::println);
        BufferedReader entree = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String ligne; (ligne = entree.readLine()) != null; ) {
            if (ligne.isBlank()) continue;
            try {
                tablette.executer(ligne).forEach(System.out::println);
            } catch (Exception erreur) {
                System.out.println("erreur : " + erreur);
            }
            if (tablette.activite.isFinishing()) return;
        }
    }
}
