package app.seltarex.panel

import java.net.InetAddress

/** A [network] (an opaque handle) together with its interface name and addresses. */
class NetCandidate<N>(val network: N, val interfaceName: String?, val addresses: List<InetAddress>)
