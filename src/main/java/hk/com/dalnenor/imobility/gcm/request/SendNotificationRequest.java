/*
 * Holds everything needed for one notification send. The operation, SEND_TO_USER or SEND_TO_TOPIC,
 * is stored beside both a user id and a topic, and this class does not check that the one matching
 * the operation is set. Delivery settings (time to live, collapse key, delay while idle, priority,
 * content available) sit beside display settings: title and body maps keyed by integer, icon,
 * sound, badge, tag, color, click action, and localization keys with argument lists for title and
 * body. Every field other than those set by the constructor keeps its Java default until a setter
 * runs.
 */
package hk.com.dalnenor.imobility.gcm.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendNotificationRequest extends AppServerRequest<AppServerRequestCommonProperty.SendNotificationRequestOperation> {

	private static final long serialVersionUID = -8966562571271170551L;
	
	private String appServerUserId;
	private String topic;
	/**
	 * A primitive int, so an unset time to live reads as 0, not null, and a reader cannot tell
	 * "never set" from an explicit 0.
	 */
	private int timeToLive;
	private String collapseKey;
	private boolean delayWhileIdle;
	private GCMMessageProperty.Priority priority;
	
	/**
	 * Like delayWhileIdle, this boolean reads as false when its setter is never called.
	 */
	private boolean contentAavailable;
	/**
	 * Both maps are HashMaps created empty in the constructor, so toString prints entries in hash
	 * order rather than insertion order, and an empty map prints as {}.
	 */
	private Map<Integer, String> notiTitle;
	private Map<Integer, String> notiBody;
	private String notiIcon;
	private String notiSound;
	private String notiBadge;
	private String notiTag;
	private String notiColor;
	private String notiClickAction;
	private String notiBodyLocKey;//localization key
	/**
	 * Starts as an empty ArrayList, so arguments keep the order in which they were added.
	 */
	private List<String> notiBodyLocArgs;
	private String notiTitleLocKey;//localization key
	private List<String> notiTitleLocArgs;
	
	/**
	 * The userId parameter is stored as appServerUserId; either it or topic may be null, since
	 * nothing here checks them.
	 */
	public SendNotificationRequest(AppServerRequestCommonProperty.SendNotificationRequestOperation operation, String userId, String topic) {
		super(operation);
		// The collections are created here so their getters return non-null unless a setter later
		// stores null, which lets callers fill them with put or add right after construction.
		notiTitle = new HashMap<Integer, String>();
		notiBody = new HashMap<Integer, String>();
		notiBodyLocArgs = new ArrayList<String>();
		notiTitleLocArgs = new ArrayList<String>();
		this.appServerUserId = userId;
		this.topic = topic;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("\n\tSendNotificationRequest [");
		builder.append("\n\tappServerUserId=");
		builder.append(appServerUserId);
		builder.append(", \n\ttopic=");
		builder.append(topic);
		builder.append(", \n\ttimeToLive=");
		builder.append(timeToLive);
		builder.append(", \n\tcollapseKey=");
		builder.append(collapseKey);
		builder.append(", \n\tdelayWhileIdle=");
		builder.append(delayWhileIdle);
		builder.append(", \n\tpriority=");
		builder.append(priority);
		builder.append(", \n\tcontentAavailable=");
		builder.append(contentAavailable);
		builder.append(", \n\tnotiTitle=");
		builder.append(notiTitle);
		builder.append(", \n\tnotiBody=");
		builder.append(notiBody);
		builder.append(", \n\tnotiIcon=");
		builder.append(notiIcon);
		builder.append(", \n\tnotiSound=");
		builder.append(notiSound);
		builder.append(", \n\tnotiBadge=");
		builder.append(notiBadge);
		builder.append(", \n\tnotiTag=");
		builder.append(notiTag);
		builder.append(", \n\tnotiColor=");
		builder.append(notiColor);
		builder.append(", \n\tnotiClickAction=");
		builder.append(notiClickAction);
		builder.append(", \n\tnotiBodyLocKey=");
		builder.append(notiBodyLocKey);
		builder.append(", \n\tnotiBodyLocArgs=");
		builder.append(notiBodyLocArgs);
		builder.append(", \n\tnotiTitleLocKey=");
		builder.append(notiTitleLocKey);
		builder.append(", \n\tnotiTitleLocArgs=");
		builder.append(notiTitleLocArgs);
		builder.append(", \n\tgetOperation()=");
		builder.append(getOperation());
		builder.append("\n\t]");
		return builder.toString();
	}

	public String getAppServerUserId() {
		return appServerUserId;
	}
	public void setAppServerUserId(String appServerUserId) {
		this.appServerUserId = appServerUserId;
	}

	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}

	public int getTimeToLive() {
		return timeToLive;
	}
	/**
	 * Stores the value as given with no range check, so zero or negative values are kept.
	 */
	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}
	
	public String getCollapseKey() {
		return collapseKey;
	}
	public void setCollapseKey(String collapseKey) {
		this.collapseKey = collapseKey;
	}

	public boolean isDelayWhileIdle() {
		return delayWhileIdle;
	}
	public void setDelayWhileIdle(boolean delayWhileIdle) {
		this.delayWhileIdle = delayWhileIdle;
	}

	public GCMMessageProperty.Priority getPriority() {
		return priority;
	}
	public void setPriority(GCMMessageProperty.Priority priority) {
		this.priority = priority;
	}
	
	public boolean isContentAavailable() {
		return contentAavailable;
	}
	public void setContentAavailable(boolean contentAavailable) {
		this.contentAavailable = contentAavailable;
	}

	/**
	 * Returns the live map, so entries put through it become part of this request.
	 */
	public Map<Integer, String> getNotiTitle() {
		return notiTitle;
	}
	public void setNotiTitle(Map<Integer, String> notiTitle) {
		this.notiTitle = notiTitle;
	}

	public Map<Integer, String> getNotiBody() {
		return notiBody;
	}
	public void setNotiBody(Map<Integer, String> notiBody) {
		this.notiBody = notiBody;
	}

	public String getNotiIcon() {
		return notiIcon;
	}
	public void setNotiIcon(String notiIcon) {
		this.notiIcon = notiIcon;
	}

	public String getNotiSound() {
		return notiSound;
	}
	public void setNotiSound(String notiSound) {
		this.notiSound = notiSound;
	}

	public String getNotiBadge() {
		return notiBadge;
	}
	public void setNotiBadge(String notiBadge) {
		this.notiBadge = notiBadge;
	}

	public String getNotiTag() {
		return notiTag;
	}
	public void setNotiTag(String notiTag) {
		this.notiTag = notiTag;
	}

	public String getNotiColor() {
		return notiColor;
	}
	public void setNotiColor(String notiColor) {
		this.notiColor = notiColor;
	}

	public String getNotiClickAction() {
		return notiClickAction;
	}
	public void setNotiClickAction(String notiClickAction) {
		this.notiClickAction = notiClickAction;
	}

	public String getNotiBodyLocKey() {
		return notiBodyLocKey;
	}
	public void setNotiBodyLocKey(String notiBodyLocKey) {
		this.notiBodyLocKey = notiBodyLocKey;
	}

	/**
	 * Returns the live list, so adding to it appends arguments to this request.
	 */
	public List<String> getNotiBodyLocArgs() {
		return notiBodyLocArgs;
	}
	public void setNotiBodyLocArgs(List<String> notiBodyLocArgs) {
		this.notiBodyLocArgs = notiBodyLocArgs;
	}
	
	public String getNotiTitleLocKey() {
		return notiTitleLocKey;
	}
	public void setNotiTitleLocKey(String notiTitleLocKey) {
		this.notiTitleLocKey = notiTitleLocKey;
	}

	public List<String> getNotiTitleLocArgs() {
		return notiTitleLocArgs;
	}
	public void setNotiTitleLocArgs(List<String> notiTitleLocArgs) {
		this.notiTitleLocArgs = notiTitleLocArgs;
	}
}
