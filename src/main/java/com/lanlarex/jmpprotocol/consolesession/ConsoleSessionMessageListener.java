/*
 * Receives each console output chunk that ConsoleSession collects as command output.
 */
package com.lanlarex.jmpprotocol.consolesession;

public interface ConsoleSessionMessageListener {

  void onMessage(ConsoleSessionMessageEvent event);

}
