// Stand-in for the Tingyun (networkbench) monitoring agent's URLConnection wrapper: hands the connection back unchanged, measures and sends nothing.
package com.networkbench.agent.impl.instrumentation;

import java.net.URLConnection;

public class NBSInstrumentation {

    public static URLConnection openConnection(URLConnection connection) {
        return connection;
    }
}
