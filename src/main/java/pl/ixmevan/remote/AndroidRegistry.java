package pl.ixmevan.remote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

import pl.ixmevan.dea.ByteArray;
import pl.ixmevan.dea.DEAConnection;
import pl.ixmevan.dea.client.NodeDetails;
import pl.ixmevan.dea.client.NodeRegistry;
import pl.ixmevan.dea.client.UtilRegistry;
import pl.ixmevan.dea.crypto.MD5;
import pl.ixmevan.dea.session.DEASession;
import pl.ixmevan.dea.session.SessionRegistry;

/**
 * Class that serves as persistent storage registry for application engine, serves as session registry and as registry for endpoints details
 * 
 *
 */
public class AndroidRegistry extends SQLiteOpenHelper implements SessionRegistry,NodeRegistry,UtilRegistry {

	private static final String DB_FILE="ixmevan-remote.db";
	/**
	 * Raising this number makes onUpgrade run for existing installs, so each new version needs its
	 * own case there, and onCreate must build the full latest schema.
	 */
	private static final int DATABASE_VERSION = 2;
	
	private SQLiteDatabase db;
	private UUID uuid;

	private ByteArray secretIdentity;
	private ByteArray publicIdentity;
	/**
	 * The order must match the column indexes read in fromCursor (0 = PUB_ID … 7 = VERSION).
	 */
	private static final String[] COLS = new String[]{"PUB_ID","NAME","LABEL","DIRECT_IP","KEY","PAIR","SERIAL","VERSION"};
	
	@Override
	public ByteArray public_identity() {
		return publicIdentity;
	}
	@Override
	public ByteArray secret_identity() {
		return secretIdentity;
	}
	@Override
	public String type() {
		return deviceName;
	}
	private String deviceName;	
			
	public AndroidRegistry(App ctx) {
		super(ctx,DB_FILE,null,DATABASE_VERSION);
		// Must run before the device name fallback below, which reads uuid.
		initialize(ctx);
		
		//get device name
		deviceName = Settings.System.getString(ctx.getContentResolver(), "device_name");
		if ( deviceName == null ) {
			String uuidString = uuid.toString();
			
			// Fallback name is the model plus the last six characters of the UUID, e.g. "<model> -
			// 5e3c9a".
			deviceName = String.format("%1$s - %2$s", Build.MODEL , uuidString.substring(uuidString.length() - 6));
		}
		
		//open db
		db = getWritableDatabase();
	}
	
	/**
	 * Fresh installs get only this method, not onUpgrade, so these tables must always equal the
	 * result of every upgrade step.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//here is initial database schema created by android
		db.execSQL("CREATE TABLE IXMEVAN (PUB_ID TEXT PRIMARY KEY, NAME TEXT, LABEL TEXT, DIRECT_IP TEXT, 'KEY' TEXT, PAIR TEXT, SERIAL TEXT, VERSION TEXT)");		
		db.execSQL("CREATE TABLE NOTIFICATION (TYPE TEXT PRIMARY KEY, TOKEN TEXT)");
		db.execSQL("CREATE TABLE DEVICE (TYPE TEXT PRIMARY KEY, NAME TEXT)");		
	}

	/**
	 * Applies each step in turn from oldVersion+1 up to newVersion, so version 1 to 2 runs case 2
	 * once.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//migrate scheme from previous to new version
		for(int version=oldVersion+1;version <= newVersion; version++){
			switch(version){
				case 2:
					db.execSQL("CREATE TABLE NOTIFICATION (TYPE TEXT PRIMARY KEY, TOKEN TEXT)");
					db.execSQL("CREATE TABLE DEVICE (TYPE TEXT PRIMARY KEY, NAME TEXT)");
					break;
			}
		}
	}
	
	//return node details using data from row that matches projection query cols
	private NodeDetails fromCursor(Cursor cursor){
		// Column indexes follow COLS; a null label is shown as the node name.
		NodeDetails n = new NodeDetails(cursor.getString(0));
		n.name = cursor.getString(1);
		n.label = cursor.getString(2);
		n.directHost = cursor.getString(3);
		//4 is key - not loaded into node details
		n.pair = cursor.getString(5);
		n.serial = cursor.getString(6);
		n.version = cursor.getString(7);
		
		if ( n.label == null )
			n.label = n.name;
		return n;
	}
	
	@Override
	public ArrayList<NodeDetails> listNodes() {
		// Ordering uses the stored LABEL, so rows with a null label sort first in SQLite even
		// though fromCursor shows their name.
		Cursor cursor = db.query("IXMEVAN", COLS, null, null, null, null, "LABEL ASC");
		ArrayList<NodeDetails> nodes = new ArrayList<NodeDetails>();
		while ( cursor.moveToNext() ) {
			nodes.add(fromCursor(cursor));
		}
		cursor.close();
		return nodes;
	}
	
	@Override
	public void deleteById(String nid) {
		db.delete("IXMEVAN", "PUB_ID=?", new String[]{nid});
	}
	
	@Override
	public DEASession recall(DEAConnection endpoint) {
		// Returns null when the endpoint has no public identity, no row matches, or the stored key
		// gives no value.
		if ( endpoint.public_identity == null )
			return null;
		String[] cols = new String[] {"KEY","PAIR"};
		Cursor cursor = db.query("IXMEVAN", cols, "PUB_ID=?", new String[] {endpoint.getId()}, null, null, null, null);
		try {
			if ( cursor.moveToNext() ) {
				DEASession s = new DEASession(endpoint);
				s.key = ByteArray.fromHex(cursor.getString(0)); 
				s.setPairing(ByteArray.fromHex(cursor.getString(1)));
				if ( s.key == null )
					return null;
				return s;
			}
			return null;
		} finally {
			cursor.close();
		}
	}
	
	@Override
	public void register(DEASession ses) {
		// Update first, insert only if no row exists. Only PUB_ID, PAIR and KEY are written, so
		// node details already stored are kept.
		ContentValues values = new ContentValues();
		values.put("PUB_ID", ses.node.getId());
		values.put("PAIR", ses.getPairingString());
		values.put("KEY", ses.key.toHex());
		
		if ( db.update("IXMEVAN", values, "PUB_ID=?", new String[]{ses.node.getId()}) == 0 ) {
			db.insert("IXMEVAN", null, values);
		} 
	}
	
	@Override
	public void storeNode(NodeDetails n) {
		ContentValues values = new ContentValues();
		values.put("PUB_ID", n.id);
		values.put("NAME", n.name);
		values.put("LABEL", n.label);
		values.put("VERSION", n.version);
		if ( n.pair !=null )
			values.put("PAIR", n.pair); //do not ever update empty pair !!!
		values.put("SERIAL", n.serial);
		values.put("DIRECT_IP", n.directHost);
		
		// KEY is never written here, so a stored session key survives node updates.
		if ( db.update("IXMEVAN", values, "PUB_ID=?", new String[]{n.id}) == 0 ) {
			db.insert("IXMEVAN", null, values);
		} 
	}
	
	/**
	 * Returns the first matching row or null. PAIR is not unique, so duplicate pairings give
	 * whichever row SQLite returns first.
	 */
	private NodeDetails internalloadNode(String where, String[] values){
		Cursor cursor = db.query("IXMEVAN", COLS, where, values, null, null, null);
		try {
			if ( cursor.moveToNext() ) {
				return  fromCursor(cursor);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public NodeDetails loadNode(String id) {
		return internalloadNode("PUB_ID=?", new String[]{id});
	}

	public NodeDetails loadNodeByPairing(String pairing) {
		return internalloadNode("PAIR=?", new String[] {pairing});
	}
	
	/**
	 * UUID comes from ANDROID_ID, except for the one value listed, where the telephony device id
	 * is used. With neither, or no ANDROID_ID at all, a random UUID is made; it is not stored, so
	 * identities then change on every start.
	 */
	private void initialize(Context ctx) {
		uuid = null;
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
		try {
			if (androidId == null) {
				uuid = UUID.randomUUID();
			} else if (!"9774d56d682e549c".equals(androidId)) {
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
			} else {
				final String deviceId = ((TelephonyManager) ctx.getSystemService( Context.TELEPHONY_SERVICE)).getDeviceId();
				uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
			}
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Secret identity is the hash of the 16 UUID bytes, most significant long first; public
		// identity is the hash of the secret.
		ByteArray b = new ByteArray();
		b.writeLong(uuid.getMostSignificantBits());
		b.writeLong(uuid.getLeastSignificantBits());		
		secretIdentity = MD5.hash(b);
		publicIdentity = MD5.hash(secretIdentity);		
		
	}

	@Override
	public void remove(String id) {
		db.execSQL("DELETE FROM IXMEVAN WHERE PUB_ID=?", new Object[]{id});
	}

	/**
	 * Primitive method for retrieving device name to setup new dea session connection
	 * @return device name associated with registry
	 */
	@Override
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Primitive method for storing device name for designated type to setup new dea session connection.
	 * @param str device name to be associated with designated dea session type
	 */
	@Override
	public void storeDeviceName(String str){
		ContentValues values = new ContentValues();
		// Row is keyed by type(), which returns the current device name.
		values.put("TYPE", this.type());
		values.put("NAME", str);
		
		if ( db.update("DEVICE", values, "TYPE=?", new String[] { this.type() }) == 0 ) {
			db.insert("DEVICE", null, values);
		}
	}

	@Override
	public String getRegistrationId(){
		String[] cols = new String[] {"TYPE","TOKEN"};
		Cursor cursor = db.query("NOTIFICATION", cols, "TYPE=?", new String[] {"token"}, null, null, null, null);
		try {
			if ( cursor.moveToNext() ) {
				// Only the raw token is stored; the prefix is added on every read, so a value
				// returned here must not be passed back to storeRegistrationId.
				String prefix = "gcm:";
				//WARNING: We are prefixing token with "gcm:"
				return prefix + cursor.getString(1);
			}
			return null;
		} finally {
			cursor.close();
		}
	}

	@Override
	public void storeRegistrationId(String token){
		ContentValues values = new ContentValues();
		values.put("TYPE", "token");
		values.put("TOKEN", token);
		
		if ( db.update("NOTIFICATION", values, "TYPE=?", new String[] { "token" }) == 0 ) {
			db.insert("NOTIFICATION", null, values);
		}
	}
}
