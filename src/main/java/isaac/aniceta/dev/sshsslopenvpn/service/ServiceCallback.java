package isaac.aniceta.dev.sshsslopenvpn.service;

/** What SSHCoreService.registerCallback takes. */
public interface ServiceCallback {
}
