/*
 * Holds one server's connection state and session key: initKey makes an ECC key pair, then
 * createKey combines it with the peer's public key and MD5-hashes the shared secret into key.
 */
package pl.ixmevan.dea.server;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.crypto.ECC;
import pl.ixmevan.dea.crypto.MD5;

public class DEAServer {

    /**
     * These key fields are static, so all instances share one key pair and any initKey call
     * replaces it for every server.
     */
    public static ByteArray ecc_public;
    private static ByteArray ecc_secret, ecc_shared;

    public DEAConnection node;
    public ByteArray key;
    public boolean confirmed = false, connected = false;

    public DEAServer(DEAConnection node)
    {
        this.node = node;
    }

    public void initKey()
    {
        ecc_secret = ECC.private_key();
        ecc_public = ECC.public_key(ecc_secret);
    }

    public void createKey(ByteArray peer_public)
    {
        ecc_shared = ECC.shared_key(ecc_secret, peer_public);
        this.key = MD5.hash(ecc_shared);
    }

    @Override
    public String toString() {
        return String.format("DEAServer[%s, connected=%s, key=%s]",
                node.toString(), connected, key != null);
    }

}
