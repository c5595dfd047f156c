/*
 * Holds the per-peer state of one session: its connection, lifecycle state, an elliptic-curve key
 * pair, the symmetric key, flags, the pairing token and a free-form data map. initKey must run
 * before createKey, because createKey combines the stored secret with the peer's public key and
 * keeps the MD5 hash of that shared secret as key. A null key means no encrypted traffic can be
 * sent yet. The constructor builds the reliable sender first, which starts its resend timer at
 * once.
 */
package pl.ixmevan.dea.session;

import java.util.HashMap;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.crypto.ECC;
import pl.ixmevan.dea.crypto.MD5;
import pl.ixmevan.dea.state.DEAState;

public class DEASession {
	public DEASessionState sessionState;
	public DEAConnection node;
    public DEAState state;
    public ByteArray ecc_public;
    public ByteArray key;
    private ByteArray ecc_secret;
    private ByteArray ecc_shared;

    public int seq = 1;
    public boolean confirmed = false;
    public boolean connected = false;
    private ByteArray pairing;

    private HashMap<String, Object> data = new HashMap<String, Object>();

	public DEAReliableSender sender;
    
	public DEASession(DEAConnection con) {
		sender = new DEAReliableSender(this);
		this.node = con;
		this.sessionState = DEASessionState.OFFLINE;
        this.state = new DEAState();
	}

	public void putData(String key, Object val) {
		data.put(key, val);
	}

	public Object getData(String key) {
		return data.get(key);
	}

    public void initKey() {
        ByteArray private_key = ECC.private_key();
        ByteArray public_key = ECC.public_key(private_key);

        this.ecc_secret = private_key;
        this.ecc_public = public_key;
    }

    public void createKey(ByteArray peer_public) {
        this.ecc_shared = ECC.shared_key(this.ecc_secret, peer_public);
        this.key = MD5.hash(this.ecc_shared);
    }

	/**
	 * Lists each key field as hex, or null when unset, including the secret and derived keys.
	 */
	public String dump() {
		StringBuffer sb = new StringBuffer("<DEASession>");
		sb.append("\n    connected\t\t: ").append(connected)
		.append("\n    confirmed\t\t: ").append(confirmed)
		.append("\n    ecc_secret\t\t: ").append(ecc_secret!=null?ecc_secret.toHex():null)
		.append("\n    ecc_public\t\t: ").append(ecc_public!=null?ecc_public.toHex():null)
		.append("\n    ecc_shared\t\t: ").append(ecc_shared!=null?ecc_shared.toHex():null)
		.append("\n    key\t\t\t\t: ").append(key!=null?key.toHex():null)
		.append("\n    pairing\t\t\t: ").append(pairing!=null?pairing.toHex():null)
		.append("\n</DEASession>");
		return sb.toString();
	}

	/**
	 * True until a pairing token has been stored via setPairing.
	 */
	public boolean needsPairing() {
		return this.pairing == null;
	}

    public void setPairing(ByteArray pairing) {
        this.pairing = pairing;
    }

    public ByteArray getPairing() {
        return this.pairing;
    }

	public String getPairingString() {
		return this.pairing != null?this.pairing.toHex():null;
	}
}
