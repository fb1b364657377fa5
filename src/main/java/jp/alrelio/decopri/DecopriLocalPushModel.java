/*
 * Plain data for one push entry. create fills the public fields through an anonymous subclass
 * initializer, so instances are of that subclass.
 */
package jp.alrelio.decopri;

public class DecopriLocalPushModel {
	public long uniqueId;
	public int push_type;
	public long unixtime;
	public String message;
	public boolean repeat;

	static public DecopriLocalPushModel create(long uniqueId_, int pushType, long unixTime, String pushMessage, boolean isRepeat) {
		return new DecopriLocalPushModel(){{
			uniqueId = uniqueId_;
			push_type = pushType;
			unixtime = unixTime;
			message = pushMessage;
			repeat = isRepeat;
		}};
	}
}
