/*
 * A single callback, start, that receives a mode number and an on/off flag.
 */
package com.atlantus.betatest.Atlantus_PAYLOAD;

/** The automatic logger that MainActivity starts after a connect when "auto_logs_key" is set. */
public interface AutoLogger {

    void start(int mode, boolean enabled);
}
