/*
 * Holds per-trace state for the Akka sensor: the remoting details of one message (actor system,
 * actor path, host, port, message type and size) and the node attachments they are written into.
 * An outgoing send needs createOutgoingEntryAttachment first; the fields are then filled, with
 * parseUrl supplying the address parts, and createOutgoingExitAttachment writes them. An incoming
 * message is written in one step by createIncomingAttachment. Both writers end with
 * clearRemotingProperties, which resets the fields to their unset values so the next message
 * starts empty.
 */
package com.dynatrace.agent.introspection.akka;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPath;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.states.SensorState;

final class AkkaSensorState extends SensorState { 
	public int depthOfCreatedSubpathChain;
	public String systemName;
	public String actorPath;
	public String hostName;
	/**
	 * -1 means no port is known; createOutgoingExitAttachment still writes it as it stands.
	 */
	public int port = -1;
	public String messageType;
	/**
	 * -1 means the size is unknown, and both attachment writers then skip the size field.
	 */
	public long messageSize = -1;
	public byte[] linkBytes;
	public boolean isRemoting = false;
	/**
	 * Created by createOutgoingEntryAttachment and filled later by createOutgoingExitAttachment.
	 * Null means no entry attachment exists.
	 */
	private AttachmentBuilder outgoingAttachment;
	private AttachmentBuilder incomingAttachment;
	/**
	 * clearRemotingProperties does not reset this field, so it survives a remoting reset.
	 */
	public Object stashedEnvelope = null;

	public void createOutgoingEntryAttachment(SubPath subPath, int serialNo) {
		outgoingAttachment = subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_AKKA_OUTGOING_ID);
	}
	
	/**
	 * Creates the incoming attachment and fills it at once from the current fields. The port is
	 * not written here.
	 */
	public void createIncomingAttachment(SubPath subPath, int serialNo) {
		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug("akka      ", Logger.Padding.INFO, "remoting detected - add incoming attachment:");
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  systemName=" + systemName);			
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  actorPath=" + actorPath);
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  hostName=" + hostName);
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  messageType=" + messageType);
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  messageSize=" + messageSize);
		}
		
		// With local message details enabled, the attachment uses the V1 layout and also carries
		// communication kind REMOTE, actor kind UNAVAILABLE and an unavailable actor class name.
		if (AgentOptions.optionEnableDetailsForLocalAkkaMessagesJava) {
			incomingAttachment = subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_AKKA_INCOMING_ID, ProtobufEnums.AKKA_INCOMING_ATTACHMENT_SDS_VERSION.V1);
		} else {
			incomingAttachment = subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_AKKA_INCOMING_ID);	
		}
		
		// Fast access is switched off in the finally block, so a failing setter does not leave the
		// builder in that mode.
		incomingAttachment.enableFastAccess();
		try {
			if (AgentOptions.optionEnableDetailsForLocalAkkaMessagesJava) {
				incomingAttachment.setEnum(AttachmentConstants.AKKA_COMMUNICATIOIN_KIND_ID, ProtobufEnums.AKKA_COMMUNICATION_KIND.REMOTE);
				incomingAttachment.setEnum(AttachmentConstants.AKKA_ACTOR_KIND_ID, ProtobufEnums.ACTOR_KIND.UNAVAILABLE);
				incomingAttachment.setUnavailableString(AttachmentConstants.AKKA_ACTOR_CLASS_NAME_ID);
			}
			
			incomingAttachment.setCachedString(AttachmentConstants.AKKA_ACTOR_SYSTEM_ID, systemName);
			incomingAttachment.setCachedString(AttachmentConstants.AKKA_ACTOR_PATH_ID, actorPath);
			incomingAttachment.setCachedString(AttachmentConstants.AKKA_HOSTNAME_ID, hostName);
			
			if(messageSize != -1) {
				incomingAttachment.setLong(AttachmentConstants.AKKA_MESSAGE_SIZE_ID, messageSize);
			}
			
			if (messageType != null){
				incomingAttachment.setCachedString(AttachmentConstants.AKKA_MESSAGE_TYPE_ID, messageType);
			}
		} finally {
			incomingAttachment.disableFastAccess();
		}
		
		// Also nulls incomingAttachment, so this state drops the builder once it has been written.
		clearRemotingProperties();
	}
	
	/**
	 * Fills the attachment made earlier by createOutgoingEntryAttachment. Without that call it
	 * only logs and returns, and the fields are not cleared.
	 */
	public void createOutgoingExitAttachment() {
		if (this.outgoingAttachment == null) { 
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug("akka      ", Logger.Padding.INFO, "no outgoing entry attachment has been created.");			
			}
			return; 
		}
		
		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug("akka      ", Logger.Padding.INFO, "remoting detected - add outgoing attachment:");
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  systemName=" + systemName);	
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  actorPath=" + actorPath);
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  hostName=" + hostName);
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  port=" + port);
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  messageType=" + messageType);
			Logger.logDebug("akka      ", Logger.Padding.INFO, "  messageSize=" + messageSize);			
		}
		
		outgoingAttachment.enableFastAccess();
		try {
			outgoingAttachment.setCachedString(AttachmentConstants.AKKA_ACTOR_SYSTEM_ID, systemName);
			outgoingAttachment.setCachedString(AttachmentConstants.AKKA_ACTOR_PATH_ID, actorPath);
			// The host goes through setHostname here, while the incoming attachment stores it as a
			// cached string.
			outgoingAttachment.setHostname(AttachmentConstants.AKKA_HOSTNAME_ID, hostName);
			outgoingAttachment.setInt(AttachmentConstants.AKKA_PORTNO_ID, port);
			
			if(messageSize != -1) {
				outgoingAttachment.setLong(AttachmentConstants.AKKA_MESSAGE_SIZE_ID, messageSize);
			}
			
			if (messageType != null){
				outgoingAttachment.setCachedString(AttachmentConstants.AKKA_MESSAGE_TYPE_ID, messageType);
			}
		} finally {
			outgoingAttachment.disableFastAccess();
		}
		if (DebugFlags.debugAkkaIntrospectionJava) {
			Logger.logDebug("akka      ", Logger.Padding.INFO, "remoting detected - added attachment");
		}
		
		// Clearing also nulls outgoingAttachment, so hasOutgoingAttachment becomes false and a
		// second exit call only logs.
		clearRemotingProperties();
	}
	
	/**
	 * Only the parts the parser found overwrite the fields, so an address without a host keeps any
	 * earlier hostName and port. A null result, from an empty string or one without '://', changes
	 * nothing.
	 */
	public void parseUrl(String uri) {
		if (DebugFlags.debugAkkaIntrospectionJava) { 
			Logger.logDebug("akka      ", "  parse address: " + uri); 
		}
		
		ActorPath path = ActorPath.parse(uri);
		if(path == null) { return; }
		
		if(path.getSystemName() != null) { systemName = path.getSystemName(); }
		if(path.getHostName() != null) { hostName = path.getHostName(); }
		if(path.getPort() != -1) { port = path.getPort(); }
		if(path.getPath() != null) { 
			actorPath = path.getPath();
			if (DebugFlags.debugAkkaIntrospectionJava) {
				Logger.logDebug("akka      ", Logger.Padding.SUCCESS, "found actorPath: "  + actorPath);
			}
		}
	}
	
	// parse url structure: <protocol>://<actor system>@<hostname>:<port>/<actor path>
    public static class ActorPath {
        private final String systemName;
        private final String hostName;
        private final int port;
        private final String path;

        public ActorPath(String systemName, String hostName, int port, String path) {
            this.systemName = systemName;
            this.hostName = hostName;
            this.port = port;
            this.path = path;
        }       

        public String getSystemName() { return systemName; }
		public String getHostName() { return hostName; }
		public int getPort() { return port; }
		public String getPath() { return path; }

        public static ActorPath parse(String uri) {
			if (DebugFlags.debugAkkaIntrospectionJava) { 
			   Logger.logDebug("akka      ", "  parse address: " + uri); 
			}
			
        	/* --- EXAMPLE --- 
				uri = akka.tcp://MyClusterSystem@127.0.0.1:1234/user/actorName
			*/
        	
            if (uri == null || uri.length() == 0) { return null; }
            
            int firstIndexOfDoubleSlash = uri.indexOf("://");
          
            if (firstIndexOfDoubleSlash == -1) { return null; }
            
            // w.o. protocol:
            //    => mySystemName@127.0.0.1:1234/user/actorName
            
            int firstIndexOfSlash = uri.indexOf('/', firstIndexOfDoubleSlash + 4);
            // With no path, the system or host part runs to the end of the string, and actorPath
            // stays null below.
            if (firstIndexOfSlash == -1) { firstIndexOfSlash = uri.length(); }
            
            int firstIndexOfAt = uri.indexOf('@', firstIndexOfDoubleSlash + 4);
            
            // an '@' after the start of the path does not separate system name and host
            if (firstIndexOfSlash != -1 && firstIndexOfAt > firstIndexOfSlash) {
            	firstIndexOfAt = -1;
            }
            
            int delimiterPositionIndexOfSystemNameAndHost;
            if (firstIndexOfAt == -1) {
            	// without host: akka://MyClusterSystem/user/actorName
            	delimiterPositionIndexOfSystemNameAndHost = firstIndexOfSlash;
            } else {
            	// with host: akka.tcp://MyClusterSystem@127.0.0.1/user/actorName
            	delimiterPositionIndexOfSystemNameAndHost = firstIndexOfAt;
            }
            
            if (delimiterPositionIndexOfSystemNameAndHost == -1) { return null; }
            
            // +3 -> plus the first 3 characters (= '://')
            String systemName = uri.substring(firstIndexOfDoubleSlash + 3, delimiterPositionIndexOfSystemNameAndHost);
            
            String hostName = null;
            int port = -1;
            
            if (firstIndexOfAt != -1) {
                // with hostname and port
                // a bracketed IPv6 host holds colons of its own, so the port colon is searched after ']'
                int indexOfClosingBracket = uri.indexOf(']', firstIndexOfAt + 1);
                int firstIndexOfColon = uri.indexOf(':', (uri.startsWith("[", firstIndexOfAt + 1) && indexOfClosingBracket != -1) ? indexOfClosingBracket : firstIndexOfAt + 1);
                // A colon at or after the start of the path belongs to the path, so the host then
                // runs up to the slash and no port is set.
                if (firstIndexOfColon != -1 && firstIndexOfColon < firstIndexOfSlash) {
                	// with port number
                    hostName = uri.substring(firstIndexOfAt + 1, firstIndexOfColon);
                    port = Integer.parseInt(uri.substring(firstIndexOfColon + 1, firstIndexOfSlash));
                } else {
                	// without port number
                    hostName = uri.substring(firstIndexOfAt + 1, firstIndexOfSlash);
                }
            }

            String actorPath = null;
            if (firstIndexOfSlash != uri.length()) {
                actorPath = uri.substring(firstIndexOfSlash);
            }            
            
            return new ActorPath(systemName, hostName, port, actorPath);
        }
    }
	
	/**
	 * Resets everything except depthOfCreatedSubpathChain and stashedEnvelope back to null, -1 or
	 * false.
	 */
	public void clearRemotingProperties() {
		this.systemName = null;
		this.actorPath = null;
		this.hostName = null;
		this.messageType = null;
		this.messageSize = -1;
		this.port = -1;
		this.linkBytes = null;
		this.outgoingAttachment = null;
		this.incomingAttachment = null;
		this.isRemoting = false;
	}

	public boolean hasOutgoingAttachment() {
		return this.outgoingAttachment != null;
	}
}
