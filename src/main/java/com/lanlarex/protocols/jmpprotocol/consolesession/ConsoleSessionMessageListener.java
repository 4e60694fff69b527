/*
 * Receives each stdout chunk that ConsoleSession forwards, before prompt matching.
 */
package com.lanlarex.protocols.jmpprotocol.consolesession;

public interface ConsoleSessionMessageListener
{
    void onMessage(ConsoleSessionMessageEvent messageEvent);
}
