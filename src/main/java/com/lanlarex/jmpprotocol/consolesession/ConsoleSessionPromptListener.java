/*
 * Called each time ConsoleSession sees a shell prompt ending the collected output.
 */
package com.lanlarex.jmpprotocol.consolesession;

public interface ConsoleSessionPromptListener {

  void onPrompt(ConsoleSessionEvent event);

}
