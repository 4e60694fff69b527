package com.lanlarex.protocols.jmpprotocol.messages;

import java.util.Random;

import org.json.JSONObject;

/**
 * Base for every request: it holds the outgoing JSON plus a nested Meta object, and once a reply
 * is stored it reads Result from it. Every put assigns a fresh random eight-hex-digit hash and
 * writes it into Meta, so the hash always marks the message's latest state.
 */
public class JniorMessage {
    private static final Random HASH = new Random();
    public static JniorMessage Empty = new JniorMessage();

    static {
        JniorMessage.Empty.put("Message", "");
    }

    private final JSONObject _json = new JSONObject();
    private final JSONObject meta = new JSONObject();
    protected JSONObject _responseJson;
    private String _hash;

    /**
     * Leaves out the Message and Meta keys; LoginMessage relies on this.
     */
    protected JniorMessage() {
    }

    protected JniorMessage(String message) {
        put("Message", message);
        put("Meta", meta);
    }

    /**
     * True when no response is stored or the response has no Result key; otherwise true only for
     * Succeed in any letter case.
     */
    public boolean getResult() {
        boolean result = true;
        if (null != _responseJson) {
            if (_responseJson.has("Result")) {
                result = "Succeed".equalsIgnoreCase(_responseJson.getString("Result"));
            }
        }
        return result;
    }

    public JSONObject getResponseJson() {
        return _responseJson;
    }

    public void setResponseJson(JSONObject responseJson) {
        this._responseJson = responseJson;
    }

    public final String getHash() {
        return _hash;
    }

    public void put(String key, Object value) {
        _json.put(key, value);
        _hash = String.format("%08x", HASH.nextInt());
        meta.put("Hash", _hash);
    }


    @Override
    public String toString() {
        return _json.toString();
    }
}
