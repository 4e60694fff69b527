/*
 * Sourceless-data event that ConsoleSession sends to prompt listeners on each recognized prompt.
 */
package com.lanlarex.jmpprotocol.consolesession;

public class ConsoleSessionAuthenticationEvent extends ConsoleSessionEvent {

  public ConsoleSessionAuthenticationEvent(ConsoleSession source) {
    super(source);
  }

}
