/*
 * Builds a "Registry Read" request for one key. Once a response is stored, it exposes the returned
 * Keys object as a table of strings.
 */
package com.lanlarex.protocols.jmpprotocol.messages;

import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistryRead extends JniorMessage {
    private final String _registryKey;
    private Hashtable<String, String> _keysHash;

    public RegistryRead(String registryKey) {
        super("Registry Read");
        _registryKey = registryKey;
        JSONArray jsonArray = new JSONArray();
        // Keys is sent as a JSON array that holds just this one key.
        jsonArray.put(registryKey);
        super.put("Keys", jsonArray);
    }

    public String getRegistryDirectory() {
        return _registryKey;
    }


    /**
     * Returns null until setResponseJson has been called. The table is filled on first use, and
     * the same instance is returned afterwards even if the response is replaced.
     */
    public Hashtable getKeys() {
        if (null == _responseJson) {
            return null;
        }
        if (null == _keysHash) {
            _keysHash = new Hashtable<>();
            JSONObject registryKeys = _responseJson.getJSONObject("Keys");
            Iterator<String> keys = registryKeys.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                _keysHash.put(key, registryKeys.getString(key));
            }
        }
        return _keysHash;
    }
}
