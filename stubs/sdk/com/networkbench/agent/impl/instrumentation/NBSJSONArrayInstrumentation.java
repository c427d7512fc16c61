// Stand-in for the Tingyun (networkbench) monitoring agent's JSONArray wrapper: calls org.json directly, measures and sends nothing.
package com.networkbench.agent.impl.instrumentation;

import org.json.JSONArray;

public class NBSJSONArrayInstrumentation {

    public static String toString(JSONArray jsonArray) {
        return jsonArray.toString();
    }
}
