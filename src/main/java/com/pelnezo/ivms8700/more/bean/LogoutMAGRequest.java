package com.pelnezo.ivms8700.more.bean;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Serialized as MagMessage. Each field name is its element name, so renaming a field changes the
 * XML.
 */
@Root(name = "MagMessage")
public class LogoutMAGRequest {
	/**
	 * Every element here is required: all must be set before sending, and reading a message
	 * without one fails.
	 */
	@Element
	private String Version;
	@Element
	private String Sequence;
	@Element
	private String CommandType;
	@Element
	private String Command;
	@Element
	private LogoutReqMagData Params;
	
	/**
	 * @return Version
	 */
	public String getVersion() {
		return Version;
	}
	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		Version = version;
	}
	/**
	 * @return Sequence
	 */
	public String getSequence() {
		return Sequence;
	}
	/**
	 * @param sequence the sequence to set
	 */
	public void setSequence(String sequence) {
		Sequence = sequence;
	}
	/**
	 * @return CommandType
	 */
	public String getCommandType() {
		return CommandType;
	}
	/**
	 * @param commandType the commandType to set
	 */
	public void setCommandType(String commandType) {
		CommandType = commandType;
	}
	/**
	 * @return Command
	 */
	public String getCommand() {
		return Command;
	}
	/**
	 * @param command the command to set
	 */
	public void setCommand(String command) {
		Command = command;
	}
	/**
	 * @return Params
	 */
	public LogoutReqMagData getParams() {
		return Params;
	}
	/**
	 * @param logoutReqMagData the logoutReqMagData to set
	 */
	public void setParams(LogoutReqMagData logoutReqMagData) {
		Params = logoutReqMagData;
	}
	/**
	 * toString
	 */
	@Override
	public String toString() {
		return "LogoutMAGRequest [Version=" + Version + ", Sequence=" + Sequence + ", CommandType=" + CommandType
				+ ", Command=" + Command + ", Params=" + Params + "]";
	}
}
