/*
 * Called by ConsoleSession each time a prompt is matched at the end of the collected output.
 */
package com.lanlarex.protocols.jmpprotocol.consolesession;

public interface ConsoleSessionPromptListener
{
    public void onPrompt(ConsoleSessionEvent promptEvent);
}
