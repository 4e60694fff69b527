/*
 * Empty package-private class that declares no fields or methods.
 */
package com.lanlarex.protocols.jmpprotocol.helpers;

class FTPFile
{
    
}
