package hk.com.dalnenor.imobility.gcm.request;

import java.io.Serializable;

/**
 * One device's push registration: its token, a free remark (the device name that push.register
 * receives as "remarks"; the language update passes null) and the app language (1 EN, 2 TC, 3 SC).
 */
public class AppInstance implements Serializable {

	private static final long serialVersionUID = 4380217734587261093L;
	
	private String token;
	private String remarks;
	private int language;
	
	public AppInstance(String token, String remarks, int language) {
		this.token = token;
		this.remarks = remarks;
		this.language = language;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\tAppInstance [");
		builder.append("\n\ttoken=");
		builder.append(token);
		builder.append(", \n\tremarks=");
		builder.append(remarks);
		builder.append(", \n\tlanguage=");
		builder.append(language);
		builder.append("\n\t]");
		return builder.toString();
	}

	public String getToken() {
		return token;
	}

	public String getRemarks() {
		return remarks;
	}

	public int getLanguage() {
		return language;
	}
}
