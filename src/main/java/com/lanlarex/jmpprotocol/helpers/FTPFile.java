/*
 * Empty package-private class with no members, visible only inside this package.
 */
package com.lanlarex.jmpprotocol.helpers;

class FTPFile {
}
