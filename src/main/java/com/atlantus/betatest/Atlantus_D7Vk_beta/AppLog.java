/*
 * Appends one line to the shared log text MainActivity holds, joining lines with an HTML break;
 * the method is synchronized so concurrent lines are not lost.
 */
package com.atlantus.betatest.Atlantus_D7Vk_beta;

import isaac.aniceta.dev.sshsslopenvpn.MainActivity;

/** The log the page shows: each line is appended to MainActivity.logText, which "gtt" sends. */
public class AppLog {

    public static synchronized void log(String text) {
        // The first line goes in without a leading break, so "a" then "b" gives "a<br>b".
        MainActivity.logText = MainActivity.logText.isEmpty() ? text : MainActivity.logText + "<br>" + text;
    }
}
