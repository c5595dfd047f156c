/*
 * Registry of session keys, pairings and node details, persisted as registry.properties in the
 * given directory. The constructor loads that file, and creates and saves a random secret identity
 * when none is found; the public identity is recomputed from it each time. Entries live in one
 * Properties map under keys of the form identity + "." + field. register saves the file at once,
 * but remove and storeNode change only memory until the next store call.
 */
package pl.ixmevan.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.dea.client.NodeRegistry;
import pl.ixmevan.dea.client.UtilRegistry;
import pl.ixmevan.dea.crypto.MD5;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.dea.session.SessionRegistry;

public class FileRegistry implements SessionRegistry, NodeRegistry, UtilRegistry {
    private static final Logger log = Logger.getLogger(FileRegistry.class.getName());
    private Properties props = new Properties();
    private File file;
    private ByteArray si;
    private ByteArray pi;

    public FileRegistry(File path) {
        // With a null directory, as the no-arg constructor passes, File resolves the name against
        // the working directory.
        file = new File(path, "registry.properties");
        if (file.exists()) {
            try {
                try (FileInputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            si = ByteArray.fromHex(props.getProperty("secret_identity"));
        }
        if (si == null) {
            // 256 random bytes hashed with MD5 give a 16-byte secret identity, saved straight away
            // so later starts load the same one.
            SecureRandom rnd = new SecureRandom();
            ByteArray b = new ByteArray(256);
            for (int i = 0; i < 256; ++i) {
                b.bytes[i] = (byte) rnd.nextInt(256);
            }
            si = MD5.hash(b);
            props.put("secret_identity", si.toHex());
            store();
        }
        // pi is never stored; it is derived from si on every construction.
        pi = MD5.hash(si);
    }

    public FileRegistry() {
        this(null);
    }

    private void set(String identity, String key, String value) {
        if (value != null) {
            props.setProperty(identity + "." + key, value);
        } else {
            props.remove(identity + "." + key);
        }
    }

    private String get(String identity, String key) {
        return props.getProperty(identity + "." + key);
    }

    @Override
    public void register(DEASession conn) {
        String id = conn.node.public_identity.toHex();
        log.log(Level.INFO, "Register " + id);
        if (conn.key != null) {
            set(id, "key", conn.key.toHex());
        }
        if (conn.getPairing() != null) {
            set(id, "pair", conn.getPairingString());
        }
        // Every registration rewrites the whole properties file.
        store();
    }

    @Override
    public DEASession recall(DEAConnection ctx) {
        String id = ctx.public_identity.toHex();
        String k = get(id, "key");
        String p = get(id, "pair");
        if ((k == null) && (p == null)) {
            return null;
        }
        // A session is built whenever at least one of key or pair is present.
        DEASession s = new DEASession(ctx);
        s.key = ByteArray.fromHex(k);
        s.setPairing(ByteArray.fromHex(p));
        return s;
    }

    @Override
    public ByteArray public_identity() {
        return pi;
    }

    @Override
    public ByteArray secret_identity() {
        return si;
    }

    /**
     * No store call here, so the removal reaches the file only when a later store runs.
     */
    @Override
    public void remove(String identity) {
        set(identity, "key", null);
        set(identity, "pair", null);
    }

    /**
     * Rewrites the whole file from the current map; write errors are printed, not thrown.
     */
    public void store() {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            props.store(fos, "FileRegistry");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String type() {
        return "IXMEVAN|java-test";
    }

    @Override
    public String getDeviceName() {
        return "test|java";
    }

    @Override
    public void storeDeviceName(String deviceName) {
    }
    
    @Override
    public String getRegistrationId() {
        return "";
    }    

    @Override
    public void storeRegistrationId(String regid) {
    }

    /**
     * The "pair" field uses the same id.pair key that register writes, so when node.id equals a
     * session's hex identity the two share one value. Nothing is saved to disk here.
     */
    @Override
    public void storeNode(NodeDetails node) {
        set(node.id, "name", node.name);
        set(node.id, "label", node.label);
        set(node.id, "version", node.version);
        set(node.id, "serial", node.serial);
        set(node.id, "direct", node.directHost);
        set(node.id, "pair", node.pair);
    }

    @Override
    public NodeDetails loadNode(String id) {
        return new NodeDetails(id,
                get(id, "name"), get(id, "label"),
                get(id, "version"), get(id, "serial"),
                get(id, "direct"), get(id, "pair"));
    }

    @Override
    public Collection<NodeDetails> listNodes() {
        Collection<NodeDetails> nodes = new ArrayList<>();
        // The raw cast is needed because keySet is typed Set<Object>. Each ".name" key yields one
        // node, whose id is the text before the first dot.
        for (String key : (Set<String>) (Set) props.keySet()) {
            if (key.endsWith(".name")) {
                nodes.add(loadNode(key.split("\\.")[0]));
            }
        }
        return nodes;
    }

    @Override
    public void close() {
    }

    @Override
    public void deleteById(String identity) {
    }
}
