package com.dynatrace.agent.introspection.messaging;

/**
 * Immutable description of where a messaging connection points; topology is one of the
 * MessagingConstants.TOPOLOGY_... values and port is -1 when not known.
 */
public final class ConnectionInfo {

    /** Represents an embedded connection. */
    @SuppressWarnings("squid:S1192")
    public static final ConnectionInfo EMBEDDED_CONNECTION = new ConnectionInfo("localhost", -1, MessagingConstants.TOPOLOGY_EMBEDDED);

    private final String hostname;
    private final int port;
    private final int topology;

    /**
     * Values are stored as given; hostname may be null, which toString then leaves out.
     */
    public ConnectionInfo(String hostname, int port, int topology) {
        this.hostname = hostname;
        this.port = port;
        this.topology = topology;
    }

    /**
     * Returns the type of the connection.
     *
     * @see MessagingConstants#TOPOLOGY_EMBEDDED
     * @see MessagingConstants#TOPOLOGY_EXTERNAL
     *
     * @return connection type, one of the {@code MessagingConstants.TOPOLOGY_...} values
     */
    public int getTopology() {
        return this.topology;
    }

    /**
     * Returns the port.
     *
     * @return port. -1 if unknown.
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Returns the hostname.
     *
     * @return hostname. {@code null} if unknown.
     */
    public String getHostname() {
        return this.hostname;
    }

    @Override
    public String toString() {
        // The hostname part is omitted when null, so an unknown host prints as "ConnectionInfo
        // [port=-1, topology: 2]" for the embedded case.
        return "ConnectionInfo [" + (this.hostname != null ? "hostname=" + this.hostname + ", " : "") + "port=" + this.port + ", topology: " + this.topology+ "]";
    }
}
