/*
 * Camera description built from a string map and passed between activities as a Serializable
 * extra. The constructor splits the "url" entry into an address without user info plus a username
 * and password, taken from the URL's user info or from its "user" and "pwd" query parameters; when
 * the URL gives none, it falls back to the map's "username" and "password" entries. The remaining
 * entries are copied as they are. connect opens an HTTP GET to that address, with Basic
 * authentication when both credentials are known.
 */
package pl.ixmevan.remote;

import android.util.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

public class CameraSettings implements Serializable {

	private static final long serialVersionUID = 7054963387443857902L;

	public static final String LOGIN_KEY_NAME = "user";

	public static final String PASSWORD_KEY_NAME = "pwd";

	private final Logger log = Logger.getLogger(this.getClass().getName());

	private String url;
	private String label;
	private String address;
	private String username;
	private String password;
	private String type;
	private String ptzUp;
	private String ptzDown;
	private String ptzLeft;
	private String ptzRight;
	private String ptzNarrow;
	private String ptzWide;
	private int width;
	private int height;
	private String image;
	
	/**
	 * Any exception, such as a non-numeric "w" or a malformed URL, is printed and ends parsing,
	 * leaving every later field at 0 or null; with "w" = "abc" even url and label stay null.
	 */
	public CameraSettings(Map<String, String> cameraValues) {
		super();
		
		try {
			
			String w = cameraValues.get("w");
			
			if( w != null) {
				this.width = Integer.valueOf(w);
			} 

			String h = cameraValues.get("h");
			
			if( h != null) {
				this.height = Integer.valueOf(h);
			} 

			url = cameraValues.get("url");

			if (url != null) {
				URL purl = new URL(url);

				String[] authorityParts = purl.getAuthority().split("@");

				if (authorityParts.length > 1) {
					String[] ups = authorityParts[0].split(":");

					username = ups[0];

					if (ups.length > 1) {
						password = ups[1];
					}

				} else {

					// Query parameters are read only when the authority has no '@': for
					// "/img?user=u&pwd=p" the pairs give username "u" and password "p", and a key
					// with no '=' gets the empty string.
					String[] parts = purl.getFile().split("\\?");

					if (parts.length > 1) {
						for (String part : parts[1].split("&")) {

							String[] p = part.split("=");

							String key = p[0];

							String value = "";

							if (p.length > 1) {
								value = p[1];
							}

							if (key.equals(LOGIN_KEY_NAME)) {
								username = value;
							} else if (key.equals(PASSWORD_KEY_NAME)) {
								password = value;
							}
						}
					}
				}

				if (purl.getPort() > 0) {
					address = purl.getProtocol() + "://" + purl.getHost() + ":" + purl.getPort() + purl.getFile();
				} else {
					address = purl.getProtocol() + "://" + purl.getHost() + purl.getFile();
				}
			}
			
			image = cameraValues.get("image");
			
			label = cameraValues.get("label");

			// The map's credentials fill only the fields the URL left unset, so credentials from
			// the URL take precedence.
			if (username == null) {
				username = cameraValues.get("username");
			}

			if (password == null) {
				password = cameraValues.get("password");
			}

			type = cameraValues.get("type");
			ptzUp = cameraValues.get("ptzUp");
			ptzDown = cameraValues.get("ptzDown");
			ptzLeft = cameraValues.get("ptzLeft");
			ptzRight = cameraValues.get("ptzRight");
			ptzNarrow = cameraValues.get("ptzNarrow");
			ptzWide = cameraValues.get("ptzWide");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Needs a non-null address, so the settings must have been built with a URL. getResponseCode
	 * waits for the server's reply, so the call blocks until the headers arrive; the open
	 * connection is returned for the caller to read and close.
	 */
	public HttpURLConnection connect() throws IOException {
		// query part is left out of the log as it may carry credentials
		log.info("Open direct connection " + (address == null ? null : address.split("\\?")[0]));

		URL url = new URL(address);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setRequestMethod("GET");

		if (username != null && password != null) {
			// NO_WRAP keeps the Base64 text on a single line, as a header value requires; "u:p"
			// encodes to "dTpw".
			String encoded = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
			conn.setRequestProperty("Authorization", "Basic " + encoded);
		}

		conn.connect();

		log.info("responseCode=" + conn.getResponseCode());

		return conn;
	}

	public boolean needsAuthentication() {
		return username != null && password != null;
	}

	public String getAddress() {
		return address;
	}

	public String getUrl() {
		return url;
	}
	
	public String getLabel() {
		return label;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getType() {
		return type;
	}

	public String getPtzWide() {
		return ptzWide;
	}

	public String getPtzUp() {
		return ptzUp;
	}

	public String getPtzDown() {
		return ptzDown;
	}

	public String getPtzLeft() {
		return ptzLeft;
	}

	public String getPtzRight() {
		return ptzRight;
	}

	public String getPtzNarrow() {
		return ptzNarrow;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getImage() {
		return image;
	}

	/**
	 * Covers the same fields that equals compares, so equal settings get equal hashes; address,
	 * username and password are left out of both.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + height;
		result = prime * result + ((image == null) ? 0 : image.hashCode());
		result = prime * result + ((label == null) ? 0 : label.hashCode());
		result = prime * result + ((ptzDown == null) ? 0 : ptzDown.hashCode());
		result = prime * result + ((ptzLeft == null) ? 0 : ptzLeft.hashCode());
		result = prime * result + ((ptzNarrow == null) ? 0 : ptzNarrow.hashCode());
		result = prime * result + ((ptzRight == null) ? 0 : ptzRight.hashCode());
		result = prime * result + ((ptzUp == null) ? 0 : ptzUp.hashCode());
		result = prime * result + ((ptzWide == null) ? 0 : ptzWide.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		result = prime * result + width;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CameraSettings other = (CameraSettings) obj;
		if (height != other.height)
			return false;
		if (image == null) {
			if (other.image != null)
				return false;
		} else if (!image.equals(other.image))
			return false;
		if (label == null) {
			if (other.label != null)
				return false;
		} else if (!label.equals(other.label))
			return false;
		if (ptzDown == null) {
			if (other.ptzDown != null)
				return false;
		} else if (!ptzDown.equals(other.ptzDown))
			return false;
		if (ptzLeft == null) {
			if (other.ptzLeft != null)
				return false;
		} else if (!ptzLeft.equals(other.ptzLeft))
			return false;
		if (ptzNarrow == null) {
			if (other.ptzNarrow != null)
				return false;
		} else if (!ptzNarrow.equals(other.ptzNarrow))
			return false;
		if (ptzRight == null) {
			if (other.ptzRight != null)
				return false;
		} else if (!ptzRight.equals(other.ptzRight))
			return false;
		if (ptzUp == null) {
			if (other.ptzUp != null)
				return false;
		} else if (!ptzUp.equals(other.ptzUp))
			return false;
		if (ptzWide == null) {
			if (other.ptzWide != null)
				return false;
		} else if (!ptzWide.equals(other.ptzWide))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		if (width != other.width)
			return false;
		return true;
	}

}
