/*
 * Stand-in for the OpenVPN engine's connection info (outside code, not served by any registry):
 * the type of EventMsg.conn_info. No tunnel, no native core.
 */
package net.openvpn.openvpn;

public class ClientAPI_ConnectionInfo {
}
